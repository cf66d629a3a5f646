/*
 * Holds reward-video state in a lazily created shared instance: the currentAdTag and playedAdTag
 * values, the current and played ad paths, the creatives array, and the current linear and
 * companion JSON objects.
 */
package com.pelnotra.tgsdklib.reward;

import com.pelnotra.tgsdklib.TGADConfig;

import org.json.JSONArray;
import org.json.JSONObject;

public class TGADRewardConfig extends TGADConfig {

    private static volatile TGADRewardConfig instance;

//激励视频相关的配置
    /**
     * 当前广告的序号
     */
    public int currentAdTag=0;
    public int playedAdTag=0;
    int fileTag=1;
    int downloadAdTag = 0;
    /**
     * 播放完成的视频是否安装
     */
    public boolean playedAppInstalled = false;

    /**
     * 过期时间
     */
    String expirationTime;

    public String currentADPath = "";
    public String playedADPath= "";

    /**
     * 广告标题
     */
    String adTitle;
    public JSONArray creatives;

    public JSONObject currentLinear;
    public JSONObject currentCompanion;

    /**
     * Double-checked locking; the volatile field makes a fully built instance visible to other
     * threads.
     */
    public static TGADRewardConfig getInstance() {
        if (instance == null) {
            synchronized (TGADRewardConfig.class) {
                if (instance == null) {
                    instance = new TGADRewardConfig();
                }
            }
        }
        return instance;
    }
}
