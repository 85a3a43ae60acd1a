/*
 * Maps preference changes to refresh calls on SettingActivity. The pattern lock keys, voice
 * recognition, photo album and fake note keys each trigger their own refresh method. setting_news
 * reveals "new" markers, and all other keys are ignored.
 */
package com.baidu.lifenote.ui.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;

import com.baidu.lifenote.util.ActivityPreferenceListener;

class SettingPreferenceListener extends ActivityPreferenceListener {
    
    final SettingActivity activity;

    public SettingPreferenceListener(SettingActivity activity, Activity host_activity) {
        super(host_activity);
        this.activity = activity;
    }
    
    @Override
    public void onPreferenceValueChanged(SharedPreferences prefs, String key) {
        if ("golden_pattern".equals(key) || "patternlock_state".equals(key)) {
            activity.refreshPatternLock();
        } else if ("voice_auto_reg".equals(key)) {
            activity.refreshVoiceReg();
        } else if ("photo_album_state".equals(key)) {
            activity.refreshPhotoAlbum();
        } else if("fake_note_enabled".equals(key)){
            activity.refreshFakeCard();
        } else if ("setting_news".equals(key)) {
            // Bit 1 of setting_news reveals the music selection marker and bit 0 the web publish
            // marker. This branch only ever makes markers visible and never hides them.
            if (activity.prefs.isFlagBitSet("setting_news", 1)) {
                activity.musicSelectNew.setVisibility(View.VISIBLE);
            }
            
            if (activity.prefs.isFlagBitSet("setting_news", 0)) {
                activity.webPublishTitleNew.setVisibility(View.VISIBLE);
            }
        }
    }

}
