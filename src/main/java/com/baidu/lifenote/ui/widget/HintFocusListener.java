/*
 * Clears the name field's hint while it has focus and restores the default name hint when focus
 * leaves.
 */
package com.baidu.lifenote.ui.widget;

import android.view.View;

import com.baidu.lifenote.R;

class HintFocusListener implements View.OnFocusChangeListener {

    final UserHomeView view;

    HintFocusListener(UserHomeView view) {
        this.view = view;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            view.nameEdit.setHint(null);
        } else {
            view.nameEdit.setHint(R.string.name_default);
        }
    }
}
