/*
 * Handles the buttons of HomeActivity's login dialog. The positive button tries a silent login
 * with source code 3 and opens LoginActivity if that fails; the negative button only removes the
 * dialog.
 */
package com.baidu.lifenote.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;

import com.baidu.lifenote.util.AccountUtil;

class HomeLoginDialogListener implements DialogInterface.OnClickListener {

    final HomeActivity activity;

    HomeLoginDialogListener(HomeActivity homeActivity) {
        activity = homeActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
            // When trySilentLogin returns true, the dialog is left in place here; only the
            // fallback branch and the negative button remove it.
            if (!AccountUtil.trySilentLogin(activity, (byte) 3)) {
                // 若不能静默登录则显示登录界面
                Intent intent = new Intent(activity, LoginActivity.class);
                intent.putExtra("login_from", (byte) 3);
                activity.startActivity(intent);
                activity.removeCustomDialog();
            }
            break;
        case DialogInterface.BUTTON_NEGATIVE:
            activity.removeCustomDialog();
            break;
        }
    }

}
