/*
 * Delivers SharedPreferences change callbacks to an Activity-bound subclass through
 * onPreferenceValueChanged. Below Ice Cream Sandwich, a callback arriving off the main thread is
 * posted to the UI thread through a PreferenceChangeTask while the activity is alive and not
 * finishing. In every other case the subclass method runs directly on the calling thread.
 */
package com.baidu.lifenote.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;

import java.lang.ref.WeakReference;

public abstract class ActivityPreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Held weakly so that keeping this listener registered does not keep the activity from being
     * garbage-collected.
     */
    private WeakReference activityRef;
    
    public ActivityPreferenceListener(Activity activity)
    {
        activityRef = new WeakReference(activity);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            if (Looper.myLooper() != Looper.getMainLooper())
            {
                if (activityRef != null)
                {
                    Activity activity = (Activity) activityRef.get();
                    if (activity != null && !activity.isFinishing())
                    {
                        Runnable task = new PreferenceChangeTask(this, activity, sharedPreferences, key);
                        activity.runOnUiThread(task);
                        // Returning here skips the direct call below, so each change reaches the
                        // subclass once.
                        return;
                    }
                }
            }
        }
        
        onPreferenceValueChanged(sharedPreferences, key);
    }

    public abstract void onPreferenceValueChanged(SharedPreferences sharedPreferences, String key);

}
