/*
 * Runs after the update prompt is confirmed. When update info is present, it prepares the APK path
 * and shows an error toast if that fails. Otherwise it starts the download and, when
 * is_update_inititive is false, records the prompt time. Without update info it does nothing.
 */
package com.baidu.lifenote.ui.activity;

import android.widget.Toast;

import com.baidu.lifenote.R;
import com.baidu.lifenote.util.PreferenceStore;

class StorageInitThread extends Thread {
    
    final SettingUpdateDialogListener owner;
    
    StorageInitThread(SettingUpdateDialogListener owner) {
        this.owner = owner;
    }
    
    public void run() {
        if (owner.activity.updateInfo != null) {
            if (!owner.activity.prepareApkPath()) {
                owner.activity.showToast(
                        owner.activity.getResources().getString(R.string.init_storage_erroe),
                        Toast.LENGTH_SHORT);
            } else {
                owner.activity.startDownload(true, false);
                if (!PreferenceStore.getInstance(owner.activity.getApplicationContext())
                        .getBoolean("is_update_inititive", false)) {
                    PreferenceStore.getInstance(owner.activity).putLong("update_time_dialog_stamp",
                            System.currentTimeMillis());
                }
            }
        }
    }
}
