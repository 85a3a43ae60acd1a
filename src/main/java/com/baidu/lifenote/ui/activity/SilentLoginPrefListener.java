/*
 * Closes LoginActivity once the silent_login_tip preference changes to a nonzero int while the
 * user is logged in and the activity isn't already finishing. The value is read through
 * PreferenceStore with 0 as default, so a missing key counts as zero.
 */
package com.baidu.lifenote.ui.activity;

import android.app.Activity;
import android.content.SharedPreferences;

import com.baidu.lifenote.util.AccountUtil;
import com.baidu.lifenote.util.ActivityPreferenceListener;
import com.baidu.lifenote.util.PreferenceStore;

class SilentLoginPrefListener extends ActivityPreferenceListener {
    final LoginActivity activity;

    public SilentLoginPrefListener(LoginActivity activity, Activity baseActivity) {
        super(baseActivity);
        this.activity = activity;
    }

    @Override
    public void onPreferenceValueChanged(SharedPreferences preferenceStore, String key) {
        if (AccountUtil.isLoggedIn() && "silent_login_tip".equals(key) && !activity.isFinishing()) {
            if (PreferenceStore.getInstance(activity).getIntOrDefault(key, 0) != 0) {
                activity.finish();
            }
        }
    }
}
