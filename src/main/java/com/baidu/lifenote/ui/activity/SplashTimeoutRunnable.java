/*
 * Ends the splash wait when the time limit passes. If it clears started before the preload task
 * does, it interrupts the loader thread and drops it. Either way, a live activity then schedules
 * its next step.
 */
package com.baidu.lifenote.ui.activity;

import java.lang.ref.WeakReference;

class SplashTimeoutRunnable implements Runnable {
    
    private WeakReference activityRef;
    
    public SplashTimeoutRunnable(SplashActivity activity) {
        activityRef = new WeakReference(activity);
    }
    
    @Override
    public void run() {
        SplashActivity activity = (SplashActivity) activityRef.get();
        if (activity != null && !activity.isFinishing()) {
            if (activity.started.compareAndSet(true, false) && activity.loaderThread != null) {
                activity.loaderThread.interrupt();
                activity.loaderThread = null;
            }
            activity.scheduleNextStep(activity);
        }
    }
}
