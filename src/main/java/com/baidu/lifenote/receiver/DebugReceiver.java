/*
 * Lets a broadcast change logging at runtime: on the DEBUG action it reads the "level" extra and
 * sets both the NoteLog level and Config.enabled, the flag the services check before making log
 * calls.
 */
package com.baidu.lifenote.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.NoteLog;

/**
 * 调试用 Receiver，通过发送 Broadcast 更改 Log 的输出等级<br>
 * Config.enabled 在输出等级为 verbose、debug 和 info 时设为 true，其余等级设为 false
 */
public class DebugReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or empty action returns early, so the equals call below never runs on a
        // null action.
        if (intent == null || TextUtils.isEmpty(intent.getAction())) {
            return;
        }

        if (intent.getAction().equals("com.baidu.lifenote.action.DEBUG")) {
            // A missing level extra leaves the current settings untouched. A level string that
            // matches no branch, such as "Verbose" with a capital letter, also changes nothing.
            if (intent.getStringExtra("level") == null) {
                return;
            }
            if (intent.getStringExtra("level").equals("verbose")) {
                Config.enabled = true;
                NoteLog.setLevel(Log.VERBOSE);
            } else if (intent.getStringExtra("level").equals("info")) {
                Config.enabled = true;
                NoteLog.setLevel(Log.INFO);
            } else if (intent.getStringExtra("level").equals("debug")) {
                Config.enabled = true;
                NoteLog.setLevel(Log.DEBUG);
            } else if (intent.getStringExtra("level").equals("warn")) {
                // From warn upward Config.enabled is switched off, so calls guarded by it, such as
                // the error log in NoteService, are skipped entirely rather than filtered by
                // level.
                Config.enabled = false;
                NoteLog.setLevel(Log.WARN);
            } else if (intent.getStringExtra("level").equals("error")) {
                Config.enabled = false;
                NoteLog.setLevel(Log.ERROR);
            } else if (intent.getStringExtra("level").equals("assert")) {
                Config.enabled = false;
                NoteLog.setLevel(Log.ASSERT);
            }
        }
    }

}
