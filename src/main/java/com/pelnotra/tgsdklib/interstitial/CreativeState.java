/*
 * Holds an interstitial's creative state in one shared instance whose package-private fields other
 * classes in the package read and write directly.
 */
package com.pelnotra.tgsdklib.interstitial;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 插屏广告的素材状态
 */
public class CreativeState {
    private static CreativeState instance;

    JSONArray creatives;
    int creativeIndex = 0;
    JSONObject companion;
    boolean loaded = false;
    boolean isImage = false;
    String downloadPath = "";
    String expirationTime;
    /**
     * 缓存文件序号, 在1和2之间切换
     */
    int state = 1;

    public static CreativeState getInstance() {
        if (instance == null) {
            instance = new CreativeState();
        }
        return instance;
    }
}
