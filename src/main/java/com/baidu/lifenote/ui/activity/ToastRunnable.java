/*
 * Shows a toast from a string resource on the given activity unless it is finishing. The Toast is
 * stored in activity.toast, replacing the previous reference.
 */
package com.baidu.lifenote.ui.activity;

import android.widget.Toast;

/**
 * 显示Toast
 */
class ToastRunnable implements Runnable {

    final BaseActivity activity;

    final int messageRes;

    final int duration;

    ToastRunnable(BaseActivity activity, int messageResId, int length) {
        this.activity = activity;
        messageRes = messageResId;
        duration = length;
    }

    @Override
    public void run() {
        if (!activity.isFinishing()) {
            activity.toast = Toast.makeText(activity, messageRes, duration);
            activity.toast.show();
        }
    }

}
