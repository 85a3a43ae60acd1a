package com.baidu.lifenote.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.baidu.lifenote.common.NetworkUtil;

/**
 * Network state changes: when the network is back and the weather header has not loaded both
 * parts, the weather is requested again.
 */
class ConnectivityReceiver extends BroadcastReceiver {
    final HomeActivity activity;

    ConnectivityReceiver(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The sticky broadcast delivered on registration is skipped; onPostCreate loads the
        // weather itself.
        if (isInitialStickyBroadcast()) {
            return;
        }
        if (NetworkUtil.isNetworkConnected(context) && (activity.weatherState & 3) != 3) {
            activity.loadWeather(true);
        }
    }
}
