/*
 * Stand-in for the outside sign-in library (com.baidu.sapi2), written from this project's calls.
 */
package com.baidu.sapi2.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class SapiUtils {

    private SapiUtils() {
    }

    /** True when Android reports a connected network. */
    public static boolean hasActiveNetwork(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
