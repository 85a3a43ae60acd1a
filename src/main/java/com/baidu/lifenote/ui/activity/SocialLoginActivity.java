/*
 * Hosts a SapiWebView that runs the social login flow for the SocialType passed in the social_type
 * extra. onCreate finishes at once if the extra is missing. Otherwise setupViews configures the
 * web view and wires its back, finish and authorization callbacks to this activity, then starts
 * the social login load.
 */
package com.baidu.lifenote.ui.activity;

import android.os.Bundle;

import com.baidu.lifenote.R;
import com.baidu.lifenote.util.WebViewHelper;
import com.baidu.sapi2.SapiWebView;
import com.baidu.sapi2.utils.enums.SocialType;

/**
 * WebView登录
 */
public class SocialLoginActivity extends BaseActivity {

    /**
     * 社交化登录平台
     */
    private SocialType socialType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_sapi_webview_social_login);

        socialType = (SocialType) getIntent().getSerializableExtra("social_type");
        if (null == socialType) {
            finish();
            return;
        }

        setupViews();
    }

    protected void setupViews() {
        SapiWebView webview = (SapiWebView) findViewById(R.id.sapi_webview);
        WebViewHelper.setupWebView(this, webview);

        // The back callback also receives the web view itself.
        webview.setOnBackCallback(new SocialLoginBackCallback(this, webview));
        webview.setOnFinishCallback(new SocialLoginFinishCallback(this));
        webview.setAuthorizationListener(new SocialLoginAuthListener(this));

        webview.loadSocialLogin(socialType);
    }

}
