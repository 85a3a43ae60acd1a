/*
 * Broadcast receiver that makes SettingActivity refresh its account display when the
 * login-state-changed action arrives and ignores every other action.
 */
package com.baidu.lifenote.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class LoginStateReceiver extends BroadcastReceiver {

    private final SettingActivity activity;

    LoginStateReceiver(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Calling equals on the constant means a null action simply does not match.
        if ("com.baidu.lifenote.action.LOGIN_STATE_CHANGED".equals(intent.getAction())) {
            activity.refreshAccountState();
        }
    }

}
