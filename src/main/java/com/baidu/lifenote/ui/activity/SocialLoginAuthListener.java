/*
 * Reports the result of social login authorization and closes the activity. Success sets result
 * code 1001. Failure sets 1002 with result_code and result_msg extras.
 */
package com.baidu.lifenote.ui.activity;

import android.content.Intent;

import com.baidu.sapi2.shell.listener.AuthorizationListener;

class SocialLoginAuthListener extends AuthorizationListener {
    final SocialLoginActivity activity;
    
    SocialLoginAuthListener(SocialLoginActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onSuccess() {
        activity.setResult(1001);
        activity.finish();
    }

    @Override
    public void onFailed(int resultCode, String resultMsg) {
        Intent intent = new Intent();
        intent.putExtra("result_code", resultCode);
        intent.putExtra("result_msg", resultMsg);
        activity.setResult(1002, intent);
        activity.finish();
    }
}
