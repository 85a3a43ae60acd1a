/*
 * Listens for the LOGIN_DONE broadcast while TransparentActivity is open and ignores all other
 * actions. On LOGIN_DONE it removes the dialog, broadcasts a silent login with state LOGIN and the
 * activity's login type, and finishes. All of this runs under the activity's lock, so it never
 * interleaves with other code holding that lock.
 */
package com.baidu.lifenote.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.baidu.lifenote.util.AccountUtil;
import com.baidu.lifenote.util.AccountUtil.LoginMode;
import com.baidu.lifenote.util.AccountUtil.LoginState;

class TransparentLoginReceiver extends BroadcastReceiver {
    final TransparentActivity activity;
    
    TransparentLoginReceiver(TransparentActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        synchronized (activity.lock) {
            if ("com.baidu.lifenote.action.LOGIN_DONE".equals(intent.getAction())) {
                activity.removeCustomDialog();
                AccountUtil.broadcastLoginState(context, LoginMode.SILENT_LOGIN,
                        LoginState.LOGIN, activity.loginType);
                activity.finish();
            }
        }
    }
}
