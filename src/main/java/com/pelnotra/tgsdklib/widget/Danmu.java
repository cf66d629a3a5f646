/*
 * Holds one on-screen comment and turns it into the server's JSON form in toString, packing type,
 * size, color, position and time into the comma-separated "p" string. prepareText, prepareStyle
 * and finishSetup trim the text, fill in a default color and size and mark the comment as the
 * viewer's own, which adds "s".
 */
package com.pelnotra.tgsdklib.widget;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一条弹幕: 服务器格式为 {"m": 文本, "p": "类型,字号,颜色,位置,时间"}, 观众自己发的另带 "s"
 */
public class Danmu {
    private String text;
    private int type;
    private String size;
    private String color;
    private String position;
    private long time;
    private boolean own = false;

    public Danmu() {
    }

    public Danmu(String text, int type, String size, String color, String position, long time) {
        this.text = text;
        this.type = type;
        this.size = size;
        this.color = color;
        this.position = position;
        this.time = time;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getText() {
        return text;
    }

    public int getType() {
        return type;
    }

    public String getSize() {
        return size;
    }

    public String getColor() {
        return color;
    }

    public long getTime() {
        return time;
    }

    public void prepareText() {
        // Null text becomes an empty string.
        text = text == null ? "" : text.trim();
    }

    /**
     * 观众的弹幕用白色、普通字号
     */
    public void prepareStyle() {
        if (TextUtils.isEmpty(color)) {
            color = "ffffff";
        }
        if (TextUtils.isEmpty(size)) {
            size = "0";
        }
    }

    public void finishSetup() {
        own = true;
    }

    @Override
    public String toString() {
        JSONObject object = new JSONObject();
        try {
            // With org.json, putting a null value removes the key, so "m" is missing when text is
            // null.
            object.put("m", text);
            // Fields are joined in order: type 1, size "0", color "ffffff", position "2" and time
            // 3000 give "1,0,ffffff,2,3000"; a null field prints as "null".
            object.put("p", type + "," + size + "," + color + "," + position + "," + time);
            if (own) {
                object.put("s", "1");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }
}
