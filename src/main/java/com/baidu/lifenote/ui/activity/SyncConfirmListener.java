/*
 * Handles the manual-sync confirmation dialog. Confirm flags the request and starts a manual sync;
 * cancel only closes the dialog.
 */
package com.baidu.lifenote.ui.activity;

import android.content.DialogInterface;

import com.baidu.lifenote.service.SyncService;

/**
 *  手动同步确认处理
 * 
 */
class SyncConfirmListener implements DialogInterface.OnClickListener {
    final HomeActivity activity;

    SyncConfirmListener(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
            // The flag is set before the sync starts, so the activity can tell that a later sync
            // result came from a manual request.
            activity.manualSyncRequested = true;
            SyncService.startSyncManually(activity);
            activity.removeCustomDialog();
            break;
        case DialogInterface.BUTTON_NEGATIVE:
            activity.removeCustomDialog();
            break;
        default:
            break;
        }
    }
}
