/*
 * Holds one tip with its value, level and update time, and stores it as JSON. toJson and fromJson
 * use the same four keys, so a saved tip round-trips. isValid requires all three strings to be
 * non-blank and the tip to be under four hours old.
 */
package com.baidu.lifenote.ui.helper;

import org.json.JSONException;
import org.json.JSONObject;

import com.baidu.lifenote.common.StringUtils;

public class TipInfo {

    private long updateTime;
    private String value;
    private String level;
    private String tip;

    /**
     * Used only by fromJson, which fills the fields directly.
     */
    private TipInfo() {
    }

    public TipInfo(long lastTime, String value, String level, String content) {
        updateTime = lastTime;
        this.value = value;
        this.level = level;
        tip = content;
    }

    public String getValue() {
        return value;
    }

    public String getLevel() {
        return level;
    }

    // Expires four hours after the update time
    public boolean isExpired() {
        // Measured in milliseconds from updateTime: a tip updated 3 hours ago (10800000 ms) is
        // fresh, one updated exactly 4 hours ago is expired, an updateTime of 0 is expired, and a
        // future updateTime is not.
        return System.currentTimeMillis() - updateTime >= 14400000L;
    }

    public boolean isValid() {
        return !StringUtils.isBlank(tip) && !StringUtils.isBlank(value) &&
                !StringUtils.isBlank(level) && !isExpired();
    }

    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("updateTime", updateTime);
        json.put("value", value);
        json.put("level", level);
        json.put("tip", tip);

        return json.toString();
    }

    public static TipInfo fromJson(String content) throws JSONException {
        TipInfo tipInfo = new TipInfo();

        // Blank content yields a tip with time 0 and null strings, which isValid rejects; missing
        // keys give 0 and empty strings, also invalid, while malformed JSON throws JSONException.
        if (!StringUtils.isBlank(content)) {
            JSONObject json = new JSONObject(content);
            tipInfo.updateTime = json.optLong("updateTime");
            tipInfo.value = json.optString("value");
            tipInfo.level = json.optString("level");
            tipInfo.tip = json.optString("tip");
        }

        return tipInfo;
    }
}
