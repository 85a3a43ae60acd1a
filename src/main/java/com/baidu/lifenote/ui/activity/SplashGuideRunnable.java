/*
 * Moves from the splash screen to GuideActivity with a zoom transition. The activity is held
 * weakly, so a delayed run neither keeps it alive nor acts on one that is gone or finishing.
 */
package com.baidu.lifenote.ui.activity;

import android.content.Intent;

import com.baidu.lifenote.R;

import java.lang.ref.WeakReference;

class SplashGuideRunnable implements Runnable {
    
    private WeakReference activityRef;

    public SplashGuideRunnable(SplashActivity activity) {
        activityRef = new WeakReference(activity);
    }
    
    @Override
    public void run() {
        SplashActivity activity = (SplashActivity) activityRef.get();
        if (activity != null && !activity.isFinishing()) {
            activity.startActivity(new Intent(activity, GuideActivity.class));
            activity.finish();
            activity.overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
        }
    }
}
