/*
 * Button handler for a confirm dialog. Positive starts the owner's login activity for the stored
 * type byte, records statistic event 300016 with the stored label, and closes the custom dialog.
 * Negative only closes the dialog. The context must be a HomeActivity, since both branches cast
 * it.
 */
package com.baidu.lifenote.ui.widget;

import android.content.Context;
import android.content.DialogInterface;

import com.baidu.lifenote.statistic.StatisticManager;
import com.baidu.lifenote.ui.activity.HomeActivity;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final UserHomeView owner;
    /**
     * Passed unchanged to startLoginActivity.
     */
    final byte type;
    /**
     * Label recorded with the statistic event on a positive click.
     */
    final String eventLabel;
    final Context context;

    DeleteConfirmListener(UserHomeView homeView, byte type, String eventLabel, Context context) {
        owner = homeView;
        this.type = type;
        this.eventLabel = eventLabel;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE: {
                owner.startLoginActivity(type);
                StatisticManager.appendType(owner.getContext(), "300016", eventLabel);
                ((HomeActivity)context).removeCustomDialog();
                break;
            }
            case DialogInterface.BUTTON_NEGATIVE: {
                // 取消按钮
                ((HomeActivity)context).removeCustomDialog();
                break;
            }
            // Other button codes do nothing and leave the dialog open.
            default:
        }
    }
}
