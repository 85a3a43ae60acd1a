/*
 * Shows a web page in a NoteWebView, with the address chosen by the launching intent's
 * "extra_url_type". Type 0 loads a URL and title supplied by the caller. Type 1 builds a feedback
 * URL from ServerConfig with app and device details added as query parameters. Type 2 loads the
 * server's QA page. onCreate resolves the URL and closes the page when none results; onResume and
 * onPause pass the lifecycle on to the web view, onDestroy tears it down, and the top bar's return
 * button finishes the activity.
 */
package com.baidu.lifenote.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.baidu.lifenote.R;
import com.baidu.lifenote.common.AppInfoUtil;
import com.baidu.lifenote.ui.widget.NoteWebView;
import com.baidu.lifenote.ui.widget.TopBarListener;
import com.baidu.lifenote.ui.widget.TopBarRelativelayout;
import com.baidu.lifenote.util.ServerConfig;

public class BrowserActivity extends BaseNoteActivity implements TopBarListener {
    private NoteWebView webView;
    private TopBarRelativelayout topBar;
    private String url;
    private int urlType;

    /**
     * The annotation only silences the lint check about enabling JavaScript; no line in this
     * method enables it directly.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_browser);

        webView = (NoteWebView) findViewById(R.id.webview);
        webView.setBackgroundColor(Color.WHITE);

        topBar = (TopBarRelativelayout) findViewById(R.id.topbar_relative_layout);
        topBar.setOnTopBarListener(this);

        Intent intent = getIntent();
        // Without an intent there is nothing to load, so the page closes before any URL is
        // resolved.
        if (intent == null) {
            finish();
            return;
        }
        // A missing extra reads as 0, the caller-supplied URL case.
        urlType = intent.getIntExtra("extra_url_type", 0);
        switch (urlType) {
            case 0:
                url = intent.getStringExtra("extra_url");
                topBar.setTitle(intent.getStringExtra("extra_title"));
                break;
            case 1:
                // The query parameters are joined straight onto the feedback base URL in this
                // order: channel, cuid, imei, ver, verName, ua.
                url = ServerConfig.getInstance(this).getFeedbackUrl()
                        + "?channel=" + AppInfoUtil.getChannelFromAssets(this)
                        + "&cuid=" + AppInfoUtil.getCuid(this)
                        + "&imei=" + AppInfoUtil.getDeviceId(this)
                        + "&ver=" + AppInfoUtil.getVersionCode(this)
                        + "&verName=" + AppInfoUtil.getVersionName(this)
                        + "&ua=" + AppInfoUtil.getUserAgent(this);
                topBar.setTitle(R.string.contact_title);
                break;
            case 2:
                url = ServerConfig.getInstance(this).getQaUrl();
                topBar.setTitle(R.string.qa_title);
                break;
            // Unknown types leave url null, and the empty check below turns that into finish().
            default:
                break;
        }

        // This one check covers an absent or empty extra_url, an empty server value and unknown
        // types.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }

        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.loadUrl(url);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= 11) {
            webView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT >= 11) {
            webView.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The web view's resources are released in this order and the field is then cleared, so
        // nothing may use webView after this method.
        webView.destroyDrawingCache();
        webView.clearView();
        webView.removeAllViews();
        webView.destroy();
        webView = null;
    }

    @Override
    public void onReturnPressedListener() {
        finish();
    }

    @Override
    public void onFunctionPressedListener() {

    }

    @Override
    protected boolean handleSyncEvent(Context context, Intent intent) {
        // Every sync event is ignored here and reported with false.
        return false;
    }
}
