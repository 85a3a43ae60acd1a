/*
 * Shows a toast with the given text and duration unless the activity is finishing. It keeps the
 * Toast in activity.toast, replacing the previous reference.
 */
package com.baidu.lifenote.ui.activity;

import android.widget.Toast;

class TextToastRunnable implements Runnable {
    final BaseActivity activity;
    final CharSequence message;
    final int duration;

    TextToastRunnable(BaseActivity activity, CharSequence message, int duration) {
        this.activity = activity;
        this.message = message;
        this.duration = duration;
    }

    @Override
    public void run() {
        if (!activity.isFinishing()) {
            activity.toast = Toast.makeText(activity, message, duration);
            activity.toast.show();
        }
    }
}
