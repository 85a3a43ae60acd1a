package com.baidu.lifenote.util;

/**
 * Told when a value of the user profile (PreferenceManager) changes.
 */
public interface PreferenceListener {

    public void onPreferenceChanged(PreferenceManager manager, String key);
}
