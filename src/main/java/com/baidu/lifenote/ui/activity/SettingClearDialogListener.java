/*
 * Button handler for a SettingActivity dialog. The negative button closes the dialog. The positive
 * button starts the login flow and refreshes the account display without calling
 * removeCustomDialog itself.
 */
package com.baidu.lifenote.ui.activity;

import android.content.DialogInterface;

class SettingClearDialogListener implements DialogInterface.OnClickListener {

    private final SettingActivity activity;

    SettingClearDialogListener(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_NEGATIVE:
            activity.removeCustomDialog();
            break;
        case DialogInterface.BUTTON_POSITIVE:
            activity.startLoginFlow();
            activity.refreshAccountState();
            break;
        // Any other button is ignored.
        default:
            break;
        }
    }

}
