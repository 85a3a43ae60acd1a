/*
 * Closes LoginActivity when the login-done broadcast arrives, under activity.lock. It drops the
 * progress dialog, reports RESULT_OK, broadcasts the logged-in state with loginFrom, then
 * finishes.
 */
package com.baidu.lifenote.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.baidu.lifenote.util.AccountUtil;
import com.baidu.lifenote.util.AccountUtil.LoginMode;
import com.baidu.lifenote.util.AccountUtil.LoginState;

class LoginDoneReceiver extends BroadcastReceiver {
    final LoginActivity activity;

    LoginDoneReceiver(LoginActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        synchronized (activity.lock) {
            // Other actions are ignored. setResult must come before finish so the caller receives
            // RESULT_OK.
            if ("com.baidu.lifenote.action.LOGIN_DONE".equals(intent.getAction())) {
                activity.removeCustomDialog();
                activity.setResult(Activity.RESULT_OK, null);
                AccountUtil.broadcastLoginState(activity, LoginMode.USER_LOGIN, LoginState.LOGIN, activity.loginFrom);
                activity.finish();
            }
        }
    }
}
