/*
 * Handles the update prompt's buttons. Confirm closes the dialog and hands the download to
 * UpdateInitThread. Dismiss, in non-initiative mode, counts how many times the prompt was refused
 * and stamps the current time.
 */
package com.baidu.lifenote.ui.activity;

import android.content.DialogInterface;

import com.baidu.lifenote.util.PreferenceStore;

/**
 * 客户端更新
 *
 */
class UpdateDialogListener implements DialogInterface.OnClickListener {

    final HomeActivity activity;

    UpdateDialogListener(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
            activity.removeCustomDialog();
            // The thread reaches the activity through this listener's activity field.
            new UpdateInitThread(this).start();
            break;
        case DialogInterface.BUTTON_NEGATIVE:
            boolean binitiative = PreferenceStore.getInstance(activity.getApplicationContext()).getBoolean(
                    "is_update_inititive", false);
            if (!binitiative) {
                // A missing counter reads as 0, so the first dismissal stores 1; a stored 2
                // becomes 3.
                int shown = PreferenceStore.getInstance(activity).getIntOrDefault(
                        "update_shown_dialog_times", 0) + 1;
                PreferenceStore.getInstance(activity).putInt("update_shown_dialog_times", shown);
                // 记录当前弹出更新提示的时间
                PreferenceStore.getInstance(activity).putLong("update_time_dialog_stamp",
                        System.currentTimeMillis());
            }
            activity.removeCustomDialog();
            break;
        default:
            break;
        }
    }
}
