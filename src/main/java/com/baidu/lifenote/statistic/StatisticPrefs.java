/*
 * Singleton wrapper over the private StatisticPreferences shared preferences, used by the
 * statistics code for its switches and timestamps. One editor is opened in the constructor and
 * reused, and every put or remove is saved at once through save.
 */
package com.baidu.lifenote.statistic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.baidu.lifenote.common.AppInfoUtil;

/***
 * SharePreference
 *
 */
public class StatisticPrefs {

    private static StatisticPrefs instance;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    @SuppressLint("CommitPrefEdits")
    private StatisticPrefs(Context c) {
        prefs = c.getSharedPreferences("StatisticPreferences", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public synchronized static StatisticPrefs getInstance(Context c) {
        if (instance == null) {
            instance = new StatisticPrefs(c);
        }
        return instance;
    }

    public int getInt(String key, int def) {
        return prefs.getInt(key, def);
    }

    public long getLong(String key, long def) {
        return prefs.getLong(key, def);
    }

    public void putLong(String key, long value) {
        editor.putLong(key, value);
        save();
    }

    public boolean getBoolean(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    public void putBoolean(String key, boolean value) {
        editor.putBoolean(key, value);
        save();
    }

    public void remove(String key) {
        editor.remove(key);
        save();
    }

    /**
     * apply writes in the background on Gingerbread or later; older releases fall back to the
     * blocking commit.
     */
    @SuppressLint("NewApi")
    public void save() {
        if (AppInfoUtil.isGingerbreadOrLater()) {
            editor.apply();
        } else {
            editor.commit();
        }
    }
}
