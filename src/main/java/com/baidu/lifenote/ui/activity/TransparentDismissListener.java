/*
 * Finishes TransparentActivity whenever its dialog is dismissed. Before that, if the user is
 * logged in and bit value 2 of silent_login_tip is set, it broadcasts a silent login with state
 * UNCHANGE and the activity's login type.
 */
package com.baidu.lifenote.ui.activity;

import android.content.DialogInterface;

import com.baidu.lifenote.util.AccountUtil;
import com.baidu.lifenote.util.AccountUtil.LoginMode;
import com.baidu.lifenote.util.AccountUtil.LoginState;
import com.baidu.lifenote.util.PreferenceStore;

class TransparentDismissListener implements DialogInterface.OnDismissListener {
    final TransparentActivity activity;
    
    TransparentDismissListener(TransparentActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (AccountUtil.isLoggedIn()
                && (PreferenceStore.getInstance(activity).getIntOrDefault("silent_login_tip", 0)
                        & 2) == 2) {
            AccountUtil.broadcastLoginState(activity, LoginMode.SILENT_LOGIN,
                    LoginState.UNCHANGE, activity.loginType);
        }
        activity.finish();
    }
}
