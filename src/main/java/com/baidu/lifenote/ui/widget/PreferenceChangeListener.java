/*
 * Reacts to preference changes for the home view. A change to any of the three note-type state
 * keys rebuilds the note-type list. A change to setting_news shows or hides the settingNews view.
 */
package com.baidu.lifenote.ui.widget;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;

import com.baidu.lifenote.util.ActivityPreferenceListener;

class PreferenceChangeListener extends ActivityPreferenceListener {
    final UserHomeView owner;

    public PreferenceChangeListener(UserHomeView homeView, Activity target) {
        super(target);
        owner = homeView;
    }

    @Override
    public void onPreferenceValueChanged(SharedPreferences sharedPreferences, String key) {
        if ("tt_type_state".equals(key) ||
                "love_type_state".equals(key) ||
                "slim_type_state".equals(key)) {
            owner.refreshNoteType();
        } else if ("setting_news".equals(key)) {
            // Reads through the owner's prefs rather than the SharedPreferences passed in.
            int i = owner.prefs.getInt("setting_news");
            // 0 hides the view completely; any other value shows it.
            owner.settingNews.setVisibility(0 == i ? View.GONE : View.VISIBLE);
        }
    }
}
