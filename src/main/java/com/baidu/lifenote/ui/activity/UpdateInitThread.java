/*
 * Runs the confirmed update off the dialog callback. If the activity has update info, it prepares
 * the APK path, starts a download, and in non-initiative mode records the prompt time.
 */
package com.baidu.lifenote.ui.activity;

import android.widget.Toast;

import com.baidu.lifenote.R;
import com.baidu.lifenote.util.PreferenceStore;

/**
 * 升级初始化线程
 * 
 */
class UpdateInitThread extends Thread {

    final UpdateDialogListener listener;

    UpdateInitThread(UpdateDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // With no update info the thread ends without doing anything.
        if (listener.activity.updateInfo != null) {
            if (!listener.activity.prepareApkPath()) {
                listener.activity.showToast(listener.activity.getResources().getString(R.string.init_storage_erroe),
                        Toast.LENGTH_SHORT);
                // A storage failure shows a toast and ends the thread before any download starts.
                return;
            }
            listener.activity.downloadUpdate(true, false);
            // The timestamp is written only for automatic checks, matching the dismiss handling in
            // UpdateDialogListener.
            boolean isUpdate = PreferenceStore.getInstance(listener.activity.getApplicationContext()).getBoolean(
                    "is_update_inititive", false);
            if (!isUpdate) {
                // 记录当前弹出更新提示的时间
                PreferenceStore.getInstance(listener.activity).putLong("update_time_dialog_stamp",
                        System.currentTimeMillis());
            }
        }

    }
}
