/*
 * Shows one of two web pages in a WebView, picked by the integer extra "extra_url_type" on the
 * launching intent. Type 1 opens the feedback page with device and app details appended as query
 * parameters, type 2 opens the Q&A page, and any other value closes the activity. The matching
 * title string goes into the bar above the page, and clicks on that bar go to a BarClickListener
 * built with this activity.
 */
package com.baidu.lifenote.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.lifenote.R;
import com.baidu.lifenote.util.DeviceUtil;

/**
 * The Class WebViewActivity
 * 
 */
public class WebViewActivity extends BaseThemeActivity {
    /** The url type */
    private int urlType;

    /** The url */
    private String url;

    /** The web view */
    private WebView webView;

    /** The web bar */
    private RelativeLayout webBar;

    /** The web title */
    private TextView webTitle;

    /** The channel param */
    private String channelParam = "channel=";

    /** The cuid param */
    private String cuidParam = "cuid=";

    /** The imei param */
    private String imeiParam = "imei=";

    /** The ver param */
    private String verParam = "ver=";

    /** The ver name param */
    private String verNameParam = "verName=";

    /** The ua param */
    private String uaParam = "ua=";

    /*
     * (non-Javadoc)
     * 
     * @see com.baidu.lifenote.ui.activity.BaseThemeActivity#onCreate(android.os.Bundle)
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        webView = (WebView) findViewById(R.id.sugWebView);
        webBar = (RelativeLayout) findViewById(R.id.webBar);
        webTitle = (TextView) findViewById(R.id.webTitle);
        final Intent intent = getIntent();
        // With no launching intent there is no URL type to read, so the activity closes, and the
        // return keeps the rest of onCreate from touching the views.
        if (intent == null) {
            finish();
            return;
        }
        urlType = intent.getIntExtra("extra_url_type", 0);
        if (urlType == 1) {
            // The query is built in a fixed order: channel, cuid, imei, ver, verName, ua. Each
            // later pair is joined with '&', and every value is appended exactly as DeviceUtil
            // returns it.
            url = "http://notes.example/feedback.php?" + channelParam
                    + DeviceUtil.readChannelFile(this);
            url += "&" + cuidParam + DeviceUtil.getCuid(this);
            url += "&" + imeiParam + DeviceUtil.getUniqueDeviceId(this);
            url += "&" + verParam + DeviceUtil.getVersionCode(this);
            url += "&" + verNameParam + DeviceUtil.getVersionName(this);
            url += "&" + uaParam + DeviceUtil.getUserAgent(this);
            webTitle.setText(getString(R.string.contact_title));
        } else if (urlType == 2) {
            url = "http://notes.example/qa.php";
            webTitle.setText(getString(R.string.qa_title));
        } else {
            // Any other type ends the activity before a URL is loaded. This includes 0, the
            // default when the extra is absent.
            finish();
            return;
        }
        webView.loadUrl(url);
        WebSettings webSettings = webView.getSettings();
        // JavaScript is switched on for every page this activity shows.
        webSettings.setJavaScriptEnabled(true);
        webBar.setOnClickListener(new BarClickListener(this));
    }
}
