/*
 * Forwards login-state-changed broadcasts to the home activity's handleLoginBroadcast.
 */
package com.baidu.lifenote.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 接收登陆状态改变广播
 * 
 */
class HomeLoginStateReceiver extends BroadcastReceiver {
    final HomeActivity activity;

    HomeLoginStateReceiver(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is compared string-first, so a null action is simply ignored, as is any other
        // action.
        if ("com.baidu.lifenote.action.LOGIN_STATE_CHANGED".equals(intent.getAction())) {
            activity.handleLoginBroadcast(intent);
        }
    }
}
