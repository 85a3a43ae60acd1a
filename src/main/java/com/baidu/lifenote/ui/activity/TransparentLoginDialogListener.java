/*
 * Handles the buttons of the silent login prompt for one account. Positive starts silentLogin and
 * leaves the activity open. Negative resets silent_login_tip to 0 and finishes. Any other button
 * only finishes.
 */
package com.baidu.lifenote.ui.activity;

import android.content.DialogInterface;

import com.baidu.lifenote.util.PreferenceStore;

class TransparentLoginDialogListener implements DialogInterface.OnClickListener {
    
    final TransparentActivity activity;
    final String account;
    
    TransparentLoginDialogListener(TransparentActivity activity, String account) {
        this.activity = activity;
        this.account = account;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                activity.silentLogin(activity.loginType, account);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                // Setting the value to 0 also clears the bit that TransparentDismissListener
                // checks.
                PreferenceStore.getInstance(activity).putInt("silent_login_tip", 0);
                activity.finish();
                break;
            default:
                activity.finish();
                break;
        }
    }
}
