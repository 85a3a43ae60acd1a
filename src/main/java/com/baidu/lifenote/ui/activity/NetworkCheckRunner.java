/*
 * Shows a short toast on SettingActivity, telling the user either that no network is available or
 * that checking is beginning, depending on the current network type.
 */
package com.baidu.lifenote.ui.activity;

import android.widget.Toast;

import com.baidu.lifenote.R;
import com.baidu.lifenote.common.NetworkUtil;
import com.baidu.lifenote.common.NetworkUtil.NetworkType;

class NetworkCheckRunner implements Runnable {

    private final SettingActivity activity;

    NetworkCheckRunner(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Only TYPE_INVALID counts as offline; any other network type shows the begin-check
        // message.
        if (NetworkUtil.getNetworkType(activity) == NetworkType.TYPE_INVALID) {
            activity.showToast(activity.getString(R.string.network_invalid), Toast.LENGTH_SHORT);
        } else {
            activity.showToast(activity.getString(R.string.beginCheck), Toast.LENGTH_SHORT);
        }
    }

}
