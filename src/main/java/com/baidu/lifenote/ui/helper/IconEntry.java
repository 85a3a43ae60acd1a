/*
 * One config item: icon file name and color, owned by WeatherIconManager.
 */
package com.baidu.lifenote.ui.helper;

class IconEntry {
    String icon;
    int color;
    final WeatherIconManager owner;

    IconEntry(WeatherIconManager weatherIconManager) {
        owner = weatherIconManager;
    }
}
