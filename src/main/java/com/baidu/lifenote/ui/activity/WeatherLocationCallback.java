/*
 * One-shot location listener that starts a weather fetch for a city. Both callbacks unregister it
 * first. A success uses the reported city, an error falls back to the locator's last known city,
 * and a blank city shows the location error.
 */
package com.baidu.lifenote.ui.activity;

import com.baidu.lifenote.R;
import com.baidu.lifenote.common.StringUtils;
import com.baidu.lifenote.util.LocationHelper;
import com.baidu.lifenote.util.LocationInfo;
import com.baidu.lifenote.util.LocationUpdateListener;

/**
 * 天气数据(地址)未加载时的获取回调
 * 
 */
class WeatherLocationCallback implements LocationUpdateListener {
    final HomeActivity activity;
    final LocationHelper locator;

    WeatherLocationCallback(HomeActivity activity, LocationHelper locator) {
        this.activity = activity;
        this.locator = locator;
    }

    @Override
    public void onLocationChanged(LocationInfo info) {
        // 只需回调一次,收到后移除监听
        locator.removeListener(this);
        // A null info leaves city null, which counts as blank and leads to the location error.
        String city = null;
        if (info != null) {
            city = info.city;
        }
        if (!StringUtils.isBlank(city)) {
            activity.fetchWeather(city);
        } else {
            activity.showWeatherError(activity.getString(R.string.weather_tip_error_location));
        }
    }

    @Override
    public void onError(int error) {
        locator.removeListener(this);
        // On error the locator's stored city is used, so an earlier fix can still produce weather.
        String city = locator.getCity();
        if (!StringUtils.isBlank(city)) {
            activity.fetchWeather(city);
        } else {
            activity.showWeatherError(activity.getString(R.string.weather_tip_error_location));
        }
    }
}
