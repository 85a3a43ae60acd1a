/*
 * Body of WeatherIconManager's loader thread: parses the config, then sets loaded so waiting
 * lookups continue.
 */
package com.baidu.lifenote.ui.helper;

class ConfigLoadTask implements Runnable {
    final WeatherIconManager owner;

    ConfigLoadTask(WeatherIconManager weatherIconManager) {
        owner = weatherIconManager;
    }

    @Override
    public void run() {
        owner.parseConfig();
        owner.loaded = true;
    }
}
