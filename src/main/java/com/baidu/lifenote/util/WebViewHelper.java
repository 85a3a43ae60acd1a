package com.baidu.lifenote.util;

import android.app.Activity;
import android.webkit.WebSettings;

import com.baidu.sapi2.SapiWebView;

/**
 * Prepares the sign-in SDK's web view of a login screen before its callbacks are set.
 */
public final class WebViewHelper {

    private WebViewHelper() {
    }

    public static void setupWebView(Activity activity, SapiWebView webView) {
        WebSettings settings = webView.getSettings();
        // the sign-in pages are scripted forms
        settings.setJavaScriptEnabled(true);
    }
}
