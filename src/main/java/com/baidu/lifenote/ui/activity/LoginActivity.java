/*
 * Hosts a SapiWebView login page and waits for the outcome. onCreate registers a local broadcast
 * receiver for LOGIN_DONE and a PreferenceStore listener, records "login_from" from the intent,
 * and then sets up the web view. Setup attaches the finish, authorization and social-login
 * callbacks before loading the login page. onDestroy removes both registrations. onActivityResult
 * passes every result to the web view and, for request 1001, sends results 1001 and 1002 to the
 * authorization listener.
 */
package com.baidu.lifenote.ui.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.baidu.lifenote.R;
import com.baidu.lifenote.util.PreferenceStore;
import com.baidu.lifenote.util.WebViewHelper;
import com.baidu.sapi2.SapiWebView;
import com.baidu.sapi2.shell.listener.AuthorizationListener;

public class LoginActivity extends BaseActivity {
    static final String TAG = LoginActivity.class.getSimpleName();
    private SapiWebView webView;
    byte loginFrom;
    private SilentLoginPrefListener loginStateListener;
    /**
     * Shared monitor that onDestroy holds while it unregisters loginDoneReceiver.
     */
    Object lock = new Object();
    private LoginDoneReceiver loginDoneReceiver = new LoginDoneReceiver(this);
    private AuthorizationListener authListener = new LoginSuccessListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.baidu.lifenote.action.LOGIN_DONE");

        LocalBroadcastManager.getInstance(this).registerReceiver(loginDoneReceiver, filter);
        loginStateListener = new SilentLoginPrefListener(this, this);
        PreferenceStore.getInstance(this)
                .registerListener(loginStateListener);
        // A missing extra reads as 0; getIntent() is dereferenced without a null check here.
        loginFrom = getIntent().getByteExtra("login_from", (byte) 0);
        setContentView(R.layout.layout_sapi_webview_login);
        setupViews();
    }

    @Override
    protected void onDestroy() {
        synchronized (lock) {
            if (loginDoneReceiver != null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(loginDoneReceiver);
            }
        }

        super.onDestroy();

        if (loginStateListener != null) {
            PreferenceStore.getInstance(this).unregisterListener(loginStateListener);
        }
    }

    protected void setupViews() {
        webView = (SapiWebView) findViewById(R.id.sapi_webview);
        // WebViewHelper configures the view and the callbacks are attached before loadLogin, so
        // every handler is in place when the page starts loading.
        WebViewHelper.setupWebView(this, webView);
        webView.setOnFinishCallback(new LoginFinishCallback(this));
        webView.setAuthorizationListener(authListener);
        webView.setSocialLoginHandler(new LoginSocialHandler(this));
        webView.loadLogin();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The web view receives every result first, whatever the request code.
        webView.onAuthorizedResult(requestCode, resultCode, data);

        if (requestCode == 1001) {
            if (resultCode == 1001) {
                authListener.onSuccess();
            }

            // data is read without a null check for this result code; a missing "result_code"
            // extra reads as -100.
            if (resultCode == 1002) {
                authListener.onFailed(
                        data.getIntExtra("result_code", -100),
                        data.getStringExtra("result_msg"));
            }
        }
    }
}
