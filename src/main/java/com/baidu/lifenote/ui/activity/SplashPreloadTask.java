/*
 * Loads the note cache in the background for the splash screen and publishes it in
 * SplashActivity's static launchHelper. isLaunching is set from the result of the reload. The task
 * races SplashTimeoutRunnable through the activity's shared started flag.
 */
package com.baidu.lifenote.ui.activity;

import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.NoteLog;
import com.baidu.lifenote.ui.helper.NoteCache;

import java.lang.ref.WeakReference;

class SplashPreloadTask implements Runnable {

    private WeakReference activityRef;
    public SplashPreloadTask(SplashActivity activity) {
        activityRef = new WeakReference(activity);
    }
    
    public void run() {
        try {
            SplashActivity activity = (SplashActivity)activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // Loading happens only while the static launchHelper is still null; otherwise the task
            // skips straight to the log step.
            if (SplashActivity.launchHelper == null) {
                NoteCache launchHelper = new NoteCache(activity.getApplicationContext(), null);
                SplashActivity.isLaunching = launchHelper.reload();
                SplashActivity.launchHelper = launchHelper;
                // If this task clears started first, it wins the race and returns before the
                // warning. If the timeout already cleared it, execution falls through.
                if (activity.started.compareAndSet(true, false)) {
                    return;
                }
            }
        } catch (Exception e) {
            // Any failure is reported as a time-out below.
        }
        if (Config.enabled) {
            NoteLog.warn("SplashActivity", "Preload notes time out!");
        }
    }
}
