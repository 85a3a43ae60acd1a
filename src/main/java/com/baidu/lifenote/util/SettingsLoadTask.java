/*
 * Runnable run on the DefaultSettings loader thread; it parses the fixed settings asset.
 */
package com.baidu.lifenote.util;

class SettingsLoadTask implements Runnable {

    final DefaultSettings settings;
    
    SettingsLoadTask(DefaultSettings defaultSettings) {
        settings = defaultSettings;
    }
    
    @Override
    public void run() {
        settings.loadAsset("note.baidu.com/default_settings.xml");
    }

}
