/*
 * Reacts to the login SDK's authorization outcome for LoginActivity. Success shows a blocking
 * progress dialog and hands the uid to AccountUtil.onLoginSuccess. Failure removes the dialog,
 * shows a toast and finishes.
 */
package com.baidu.lifenote.ui.activity;

import android.os.Bundle;
import android.widget.Toast;

import com.baidu.lifenote.R;
import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.NoteLog;
import com.baidu.lifenote.util.AccountUtil;
import com.baidu.sapi2.shell.listener.AuthorizationListener;
import com.baidu.sapi2.utils.enums.SocialType;

class LoginSuccessListener extends AuthorizationListener {
    final LoginActivity activity;

    LoginSuccessListener(LoginActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onSuccess() {
        // The dialog can't be cancelled by back or outside taps, so it stays up until something
        // removes it, such as LoginDoneReceiver on the login-done broadcast.
        Bundle argument = new Bundle();
        argument.putString("msg", activity.getString(R.string.login_loading));
        argument.putBoolean("cancelable", false);
        argument.putBoolean("canceled_outside", false);
        activity.showCustomDialog(2, argument, null);

        String uid = AccountUtil.getUid();
        // Logging only; a null social type is logged with a fixed default name.
        if (Config.enabled) {
            SocialType socialType = AccountUtil.getSocialType();
            String userName = AccountUtil.getDisplayName();
            String socialTypeDes;
            if (socialType == null) {
                socialTypeDes = activity.getString(R.string.social_type_baidu);
            } else {
                socialTypeDes = socialType.getName();
            }
            NoteLog.debug(LoginActivity.TAG, "login success " + "socialType= " + socialTypeDes + "|userName= " + userName + "|userId= " + uid);
        }
        AccountUtil.onLoginSuccess(activity, uid, false);
    }

    @Override
    public void onFailed(int errorNumber, String errorMsg) {
        if (Config.enabled) {
            NoteLog.warn(LoginActivity.TAG, "login failed errorNo= " + errorNumber + "|errorMsg= " + errorMsg);
        }
        // Removes the dialog shown by onSuccess, if any, before closing.
        activity.removeCustomDialog();
        activity.showToast(activity.getString(R.string.sapi_login_failed), Toast.LENGTH_SHORT);
        activity.finish();
    }

    @Override
    public boolean onForgetPwd() {
        return false;
    }
}
