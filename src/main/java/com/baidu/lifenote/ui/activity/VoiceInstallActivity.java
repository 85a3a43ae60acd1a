/*
 * Hosts a single install task chosen by the byte extra "type". Types 1 and 2 build the two voice
 * install tasks with task_key. Type 3 builds an app install task from the serialized task_extra
 * and task_appname, and any other type, or a missing intent, finishes at once. A full wake lock is
 * held from onStart to onStop. onStop also cancels the task and finishes, so leaving the screen
 * ends the install.
 */
package com.baidu.lifenote.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import com.baidu.lifenote.install.AppInstallTask;
import com.baidu.lifenote.install.InstallTask;
import com.baidu.lifenote.install.VoiceInstallTaskOne;
import com.baidu.lifenote.install.VoiceInstallTaskTwo;
import com.baidu.lifenote.task.TaskExtra;

public final class VoiceInstallActivity extends BaseActivity {

    private InstallTask task;
    private PowerManager.WakeLock wakeLock;

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("");
        Intent intent = getIntent();
        if (intent != null) {
            // A missing type extra defaults to 0 and falls to the default branch, which finishes.
            byte type = intent.getByteExtra("type", (byte) 0);
            int taskKey = intent.getIntExtra("task_key", 0);

            switch (type) {
                case 1:
                    task = new VoiceInstallTaskOne(this, taskKey);
                    break;
                case 2:
                    task = new VoiceInstallTaskTwo(this, taskKey);
                    break;
                case 3:
                    TaskExtra taskExtra = (TaskExtra) intent.getSerializableExtra("task_extra");
                    String taskAppName = intent.getStringExtra("task_appname");
                    task = new AppInstallTask(this, taskExtra, taskAppName);
                    break;
                default:
                    finish();
                    break;
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK keeps the screen on at full brightness. A new lock is made on each start
        // because onStop releases it and sets the field to null.
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "lifenote");
        wakeLock.acquire();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        // task is null when onCreate finished without choosing one.
        if (task != null) {
            task.cancel();
        }
        // Finishes on every stop, so a cancelled task cannot be resumed.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
