/*
 * Makes back inside the login web view step through its page history, and closes the activity only
 * when no earlier page is left.
 */
package com.baidu.lifenote.ui.activity;

import com.baidu.sapi2.SapiWebView;

class SocialLoginBackCallback implements SapiWebView.OnBackCallback {
    final SocialLoginActivity activity;
    final SapiWebView webView;
    
    SocialLoginBackCallback(SocialLoginActivity activity, SapiWebView webView) {
        this.activity = activity;
        this.webView = webView;
    }
    
    @Override
    public void onBack() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            activity.finish();
        }
    }
}
