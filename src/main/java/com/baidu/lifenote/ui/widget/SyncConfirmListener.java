/*
 * Button handler for the sync confirm dialog. Positive starts a manual sync and closes the custom
 * dialog; negative only closes it. The context must be a HomeActivity.
 */
package com.baidu.lifenote.ui.widget;

import android.content.Context;
import android.content.DialogInterface;

import com.baidu.lifenote.service.SyncService;
import com.baidu.lifenote.ui.activity.HomeActivity;

class SyncConfirmListener implements DialogInterface.OnClickListener {
    final UserHomeView owner;

    SyncConfirmListener(UserHomeView homeView) {
        owner = homeView;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Context context = owner.getContext();
        // With no context, nothing happens and the dialog stays open.
        if (context != null) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {

                    // Sync starts before the dialog is removed.
                    SyncService.startSyncManually(context);
                    ((HomeActivity) context).removeCustomDialog();
                    break;
                }
                case DialogInterface.BUTTON_NEGATIVE: {
                    // 取消按钮
                    ((HomeActivity) context).removeCustomDialog();
                    break;
                }
                default:
            }
        }
    }
}
