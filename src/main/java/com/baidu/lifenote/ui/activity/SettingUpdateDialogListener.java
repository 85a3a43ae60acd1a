/*
 * Handles the buttons of the update prompt in settings. Declining records how often and when the
 * prompt was declined. Confirming removes the dialog and starts a StorageInitThread to prepare
 * storage and begin the download.
 */
package com.baidu.lifenote.ui.activity;

import android.content.DialogInterface;

import com.baidu.lifenote.util.PreferenceStore;

class SettingUpdateDialogListener implements DialogInterface.OnClickListener {
    
    final SettingActivity activity;
    
    SettingUpdateDialogListener(SettingActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                // The count and timestamp are written only when is_update_inititive is false. A
                // missing count reads as 0, so the first decline stores 1.
                if (!PreferenceStore.getInstance(activity.getApplicationContext())
                        .getBoolean("is_update_inititive", false)) {
                    int update_shown_dialog_times = PreferenceStore.getInstance(activity)
                            .getIntOrDefault("update_shown_dialog_times", 0) + 1;
                    PreferenceStore.getInstance(activity).putInt("update_shown_dialog_times",
                            update_shown_dialog_times);
                    PreferenceStore.getInstance(activity).putLong("update_time_dialog_stamp",
                            System.currentTimeMillis());
                }
                
                activity.removeCustomDialog();
                break;
            case DialogInterface.BUTTON_POSITIVE:
                activity.removeCustomDialog();
                // Storage preparation runs on a new thread, so the click handler returns at once.
                new StorageInitThread(this).start();
                break;
            default:
                break;
        }
    }
}
