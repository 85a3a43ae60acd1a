/*
 * Checks connectivity and shows a short toast: a network-invalid message when there is no usable
 * network, otherwise the message that checking has begun.
 */
package com.baidu.lifenote.ui.activity;

import android.widget.Toast;

import com.baidu.lifenote.R;
import com.baidu.lifenote.common.NetworkUtil;

/**
 * 网络检测
 *
 */
class NetworkCheckTask implements Runnable {
    final HomeActivity activity;

    NetworkCheckTask(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (NetworkUtil.getNetworkType(activity) == NetworkUtil.NetworkType.TYPE_INVALID) {
            activity.showToast(activity.getString(R.string.network_invalid), Toast.LENGTH_SHORT);
        } else {
            activity.showToast(activity.getString(R.string.beginCheck), Toast.LENGTH_SHORT);
        }
    }
}
