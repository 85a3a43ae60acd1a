/*
 * Button handler for a SettingActivity dialog. The negative button only closes the dialog. The
 * positive button starts login in the stored mode, records statistic event 300016 tagged with the
 * stored source, closes the dialog and refreshes the account display.
 */
package com.baidu.lifenote.ui.activity;

import android.content.DialogInterface;

import com.baidu.lifenote.statistic.StatisticManager;

class SettingActionDialogListener implements DialogInterface.OnClickListener {

    private final SettingActivity activity;

    private final byte mode;

    private final String source;

    SettingActionDialogListener(SettingActivity activity, byte mode, String source) {
        this.activity = activity;
        this.mode = mode;
        this.source = source;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_NEGATIVE:
            activity.removeCustomDialog();
            break;
        case DialogInterface.BUTTON_POSITIVE:
            activity.startLogin(mode);
            StatisticManager.appendType(activity, "300016", source);
            // remove dialog and refresh ui
            activity.removeCustomDialog();
            activity.refreshAccountState();
            break;
        // Any other button, such as neutral, does nothing.
        default:
            break;
        }
    }

}
