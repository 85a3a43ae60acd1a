/*
 * Shows an about screen with the app name prefixed by "@" and the installed version, and routes
 * button taps to other screens. The experience and user profile buttons open ContentActivity with
 * contentTag 1 or 2, and the security button sends an ACTION_VIEW intent for the privacy URL from
 * ServerConfig. Tapping the icon counts toward a hidden debug toast. Sync broadcasts received
 * through BaseNoteActivity are not handled here.
 */
package com.baidu.lifenote.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.lifenote.R;
import com.baidu.lifenote.common.AppInfoUtil;
import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.ui.widget.TopBarListener;
import com.baidu.lifenote.ui.widget.TopBarRelativelayout;
import com.baidu.lifenote.util.ServerConfig;

/**
 * 关于页面
 */
public class AboutActivity extends BaseNoteActivity implements View.OnClickListener, TopBarListener {

    private TextView shareTextView;
    private TextView versionTextView;
    private ImageView iconImageView;
    private Button userProfileButton;
    private Button securityButton;
    private Button expProfileButton;
    private TopBarRelativelayout topBar;
    /**
     * Counts taps on the icon; it is reset to 0 in onCreate and each time it reaches 5.
     */
    private int clickCount = 0;

    /**
     * 构造函数
     */
    public AboutActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        shareTextView = (TextView) findViewById(R.id.sharetextView);
        versionTextView = (TextView) findViewById(R.id.appVerTextView);
        iconImageView = (ImageView) findViewById(R.id.iconImageView);
        userProfileButton = (Button) findViewById(R.id.userProfileButton);
        securityButton = (Button) findViewById(R.id.security_button);
        expProfileButton = (Button) findViewById(R.id.expProfileButton);
        topBar = (TopBarRelativelayout) findViewById(R.id.topbar_relative_layout);
        topBar.setOnTopBarListener(this);
        topBar.setTitle(R.string.about_title);

        String appName = getResources().getString(R.string.app_name);
        // For an app name of Notes, the label reads @Notes.
        shareTextView.setText("@" + appName);
        versionTextView.setText(AppInfoUtil.getVersionName(AboutActivity.this));

        userProfileButton.setOnClickListener(this);
        securityButton.setOnClickListener(this);
        expProfileButton.setOnClickListener(this);
        iconImageView.setOnClickListener(this);
        clickCount = 0;
    }

    @Override
    public void onReturnPressedListener() {
        finish();
    }

    @Override
    public void onFunctionPressedListener() {

    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.expProfileButton:
                intent = new Intent(this, ContentActivity.class);
                // The two content buttons differ only in the contentTag extra: 1 here, 2 for the
                // user profile button.
                intent.putExtra("contentTag", 1);
                startActivity(intent);
                break;

            case R.id.userProfileButton:
                intent = new Intent(this, ContentActivity.class);
                intent.putExtra("contentTag", 2);
                startActivity(intent);
                break;

            case R.id.security_button: // 跳转到网页
                intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // The privacy URL is opened in whatever app handles ACTION_VIEW for it.
                intent.setData(Uri.parse(ServerConfig.getInstance(this).getPrivacyUrl()));
                startActivity(intent);
                break;
            case R.id.iconImageView: // 连续点击5次显示调试信息
                // There is no time window, so any five taps while this screen lives will trigger
                // it. Taps 1 to 4 only count, tap 5 shows the debug info and resets, and tap 10
                // shows it again.
                clickCount++;
                if (clickCount == 5) {
                    showDebugInfo();
                    clickCount = 0;
                }
                break;

            default:
                // do nothing
                break;
        }
    }

    private void showDebugInfo() {
        StringBuilder out = new StringBuilder();
        // When Config.enabled is false the builder stays empty, so the length check below
        // suppresses the toast entirely.
        if (Config.enabled) {
            out.append("debug");
        }
        if (out.length() > 0) {
            showToast(out, Toast.LENGTH_SHORT);
        }
    }

    @Override
    protected boolean handleSyncEvent(Context context, Intent intent) {
        // This screen takes no action on the note and sync broadcasts that the base class listens
        // for; it just returns false.
        return false;
    }
}
