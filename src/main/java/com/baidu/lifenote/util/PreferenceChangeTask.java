/*
 * Runnable that carries one preference change to an ActivityPreferenceListener on the UI thread.
 * The listener creates it with the activity, preferences and changed key, and posts it with
 * runOnUiThread.
 */
package com.baidu.lifenote.util;

import android.app.Activity;
import android.content.SharedPreferences;

class PreferenceChangeTask implements Runnable
{

    final ActivityPreferenceListener owner;
    final Activity activity;
    final SharedPreferences preferences;
    final String changedKey;

    PreferenceChangeTask(ActivityPreferenceListener owner, Activity activity,
            SharedPreferences preferences, String changedKey)
    {
        this.owner = owner;
        this.activity = activity;
        this.preferences = preferences;
        this.changedKey = changedKey;
    }

    @Override
    public void run()
    {
        // Checked again because the activity may begin finishing between posting and running.
        if (!activity.isFinishing())
        {
            owner.onPreferenceValueChanged(preferences, changedKey);
        }
    }

}
