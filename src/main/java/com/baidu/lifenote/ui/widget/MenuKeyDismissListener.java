/*
 * Dismisses the ThemePopupWindow when the menu key arrives while it is showing, and returns true
 * only then, so other keys and a hidden popup pass through.
 */
package com.baidu.lifenote.ui.widget;

import android.view.KeyEvent;
import android.view.View;

/**
 * 按菜单键时隐藏弹出窗口
 */
class MenuKeyDismissListener implements View.OnKeyListener {

    final ThemePopupWindow dialog;

    MenuKeyDismissListener(ThemePopupWindow dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_MENU && dialog.isShowing()) {
            dialog.dismiss();
            result = true;
        }
        return result;
    }
}
