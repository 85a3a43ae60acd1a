/*
 * Holds a cached weather reading for one place and the time it was taken, and round-trips it
 * through a JSON string. isValid accepts it only while city, temp and info are non-blank and the
 * reading is under four hours old. toJson and fromJson pass any throwable, including a checked
 * JSONException, through rethrow unchanged.
 */
package com.baidu.lifenote.ui.helper;

import com.baidu.lifenote.common.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 天气信息。
 */
public class WeatherInfo {

    /**
     * 有效期4小时，单位毫秒
     */
    private static final int VALID_PERIOD = 4 * 3600 * 1000;

    /** 地点名称 **/
    private String city;

    /** 气温 **/
    private String temp;

    /** 天气情况 **/
    private String info;

    /** 更新时间 **/
    private long updateTime;

    /**
     * 天气信息
     */
    private WeatherInfo() {
    }

    /**
     * 天气信息
     *
     * @param updateTime
     *            更新时间
     * @param city
     *            地点名称
     * @param temp
     *            气温
     * @param info
     *            天气情况
     */
    public WeatherInfo(long updateTime, String city, String temp, String info) {
        this.updateTime = updateTime;
        this.city = city;
        this.temp = temp;
        this.info = info;
    }

    /**
     * 返回地点名称。
     *
     * @return 地点名称
     */
    public String getCity() {
        return city;
    }

    /**
     * 返回气温。
     *
     * @return 气温
     */
    public String getTemp() {
        return temp;
    }

    /**
     * 返回天气情况。
     *
     * @return 天气情况
     */
    public String getInfo() {
        return info;
    }

    /**
     * 用于判断天气信息是否过期
     *
     * @return 过期返回true，不过期返回false
     */
    public boolean isExpired() {
        // Expired once at least 14,400,000 ms have passed since updateTime: a reading updated at
        // 10:00 expires exactly at 14:00, and updateTime 0 is always expired.
        return System.currentTimeMillis() - updateTime >= VALID_PERIOD;
    }

    /**
     * 用于判断天气信息是否有效
     *
     * @return 有效返回true，无效返回false
     */
    public boolean isValid() {
        return !StringUtils.isBlank(city) && !StringUtils.isBlank(info) && !StringUtils.isBlank(temp)
                && !isExpired();
    }

    /**
     * to Json
     *
     * @return json string
     */
    public String toJson() {
        try {
            JSONObject json = new JSONObject();
            // 更新时间
            json.put("updateTime", updateTime);
            // 地点名称
            json.put("city", city);
            // 气温
            json.put("temp", temp);
            // 天气情况
            json.put("info", info);
            return json.toString();
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * from json
     *
     * @return 创建weatherInfo
     */
    public static WeatherInfo fromJson(String json) throws JSONException {
        try {
            WeatherInfo info = new WeatherInfo();
            // A blank string yields updateTime 0 and null text fields, which isValid rejects.
            if (StringUtils.isBlank(json)) {
                return info;
            }
            JSONObject jsonObject = new JSONObject(json);
            // 更新时间
            info.updateTime = jsonObject.optLong("updateTime");
            // 地点名称
            info.city = jsonObject.optString("city");
            // 气温
            info.temp = jsonObject.optString("temp");
            // 天气情况
            info.info = jsonObject.optString("info");
            return info;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * 不经声明地重新抛出受检异常。
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable propagates unchanged without a throws
        // clause; the RuntimeException return type only lets callers write throw rethrow(e).
        throw (T) thrown;
    }
}
