/*
 * Closes SocialLoginActivity when the login web view signals that it has finished.
 */
package com.baidu.lifenote.ui.activity;

import com.baidu.sapi2.SapiWebView;

class SocialLoginFinishCallback implements SapiWebView.OnFinishCallback {
    final SocialLoginActivity activity;
    
    SocialLoginFinishCallback(SocialLoginActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onFinish() {
        activity.finish();
    }
}
