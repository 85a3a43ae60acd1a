/*
 * Adjusts global logging from a broadcast with action "com.baidu.lifenote.DEBUG": the "level"
 * extra sets Logger.level and DebugFlags.enabled. Any other action, or a missing or unrecognised
 * level, leaves both unchanged.
 */
package com.baidu.lifenote.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public class DebugBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (null != intent) {
            if (!TextUtils.isEmpty(intent.getAction())
                    && intent.getAction().equals("com.baidu.lifenote.DEBUG")) {
                // Verbose, debug and info turn DebugFlags on, while warn, error and assert turn it
                // off. The numbers rise from 2 for verbose, through 3 debug and 4 info, to 7 for
                // assert.
                if ("verbose".equals(intent.getStringExtra("level"))) {
                    DebugFlags.enabled = true;
                    Logger.level = 2;
                } else if ("info".equals(intent.getStringExtra("level"))) {
                    DebugFlags.enabled = true;
                    Logger.level = 4;
                } else if ("debug".equals(intent.getStringExtra("level"))) {
                    DebugFlags.enabled = true;
                    Logger.level = 3;
                } else if ("warn".equals(intent.getStringExtra("level"))) {
                    DebugFlags.enabled = false;
                    Logger.level = 5;
                } else if ("error".equals(intent.getStringExtra("level"))) {
                    DebugFlags.enabled = false;
                    Logger.level = 6;
                } else if ("assert".equals(intent.getStringExtra("level"))) {
                    DebugFlags.enabled = false;
                    Logger.level = 7;
                }
            }

        }
    }
}
