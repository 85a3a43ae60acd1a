/*
 * When the login web view reports it has finished, removes LoginActivity's custom dialog and
 * closes the activity.
 */
package com.baidu.lifenote.ui.activity;

import com.baidu.sapi2.SapiWebView;

class LoginFinishCallback implements SapiWebView.OnFinishCallback {
    final LoginActivity activity;

    LoginFinishCallback(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFinish() {
        activity.removeCustomDialog();
        activity.finish();
    }
}
