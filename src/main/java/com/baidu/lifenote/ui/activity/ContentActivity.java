/*
 * Shows a text asset chosen by the intent's "contentTag". Tag 1 shows the "EProgram" asset plus a
 * channel line and a checkbox bound to a StatisticPrefs flag. Tag 2 shows the "UAgreement" asset
 * with the checkbox hidden. Any other tag closes the page. The top bar's return button finishes
 * the activity, while the function button and sync events do nothing.
 */
package com.baidu.lifenote.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.baidu.lifenote.R;
import com.baidu.lifenote.common.AppInfoUtil;
import com.baidu.lifenote.statistic.StatisticPrefs;
import com.baidu.lifenote.ui.widget.TopBarListener;
import com.baidu.lifenote.ui.widget.TopBarRelativelayout;
import com.baidu.lifenote.util.StorageUtils;

/**
 * 用于展示文本的Activity
 */
public class ContentActivity extends BaseNoteActivity implements TopBarListener {
    private TextView contentView;
    private TopBarRelativelayout topBar;
    private CheckBox upCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);
        contentView = (TextView) findViewById(R.id.contentTextView);
        upCheckBox = (CheckBox) findViewById(R.id.upCheckbox);
        topBar = (TopBarRelativelayout) findViewById(R.id.topbar_relative_layout);
        topBar.setOnTopBarListener(this);
        Intent intent = getIntent();
        // A null intent leaves the page open with its layout but no text or title.
        if (intent != null) {
            // A missing tag reads as 0, which falls to the default branch and closes the page.
            int tag = intent.getIntExtra("contentTag", 0);
            switch (tag) {
                case 1: {
                    // The asset is UCS-2 text with a byte-order mark, decoded as UTF-16. A null
                    // result means it could not be read, and the page closes.
                    String text = StorageUtils.readAssetText(this, "EProgram", "UTF-16");
                    if (text == null) {
                        finish();
                        return;
                    }
                    // The channel line is the channel_title string followed by the channel read
                    // from the assets; it goes under the text after one newline.
                    String channel = getString(R.string.channel_title) + AppInfoUtil.getChannelFromAssets(this);
                    contentView.setText(text + "\n" + channel);
                    topBar.setTitle(R.string.EP_title);
                    upCheckBox.setVisibility(View.VISIBLE);
                    // The checkbox starts from "statistic_user_exp_project", which is true when
                    // unset; ContentExpCheckListener reacts to later toggles.
                    upCheckBox.setChecked(StatisticPrefs.getInstance(this).getBoolean("statistic_user_exp_project", true));
                    upCheckBox.setOnCheckedChangeListener(new ContentExpCheckListener(this));
                    break;
                }
                case 2: {
                    String text = StorageUtils.readAssetText(this, "UAgreement", "UTF-16");
                    // The title is set before the null check, but a missing asset still ends in
                    // finish().
                    topBar.setTitle(R.string.UA_title);
                    if (text == null) {
                        finish();
                        return;
                    }
                    contentView.setText(text);
                    // The checkbox is hidden here, so only tag 1 shows it.
                    upCheckBox.setVisibility(View.GONE);
                    break;
                }
                default: {
                    finish();
                }
            }
        }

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
        return false;
    }
}
