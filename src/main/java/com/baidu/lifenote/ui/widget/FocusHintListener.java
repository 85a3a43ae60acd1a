/*
 * Shows the sign field's hint only while it lacks focus: the hint is removed on focus and the
 * default sign hint is restored on blur.
 */
package com.baidu.lifenote.ui.widget;

import android.view.View;

import com.baidu.lifenote.R;

class FocusHintListener implements View.OnFocusChangeListener {
    final UserHomeView owner;

    FocusHintListener(UserHomeView homeView) {
        owner = homeView;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if(hasFocus) {
            owner.signEdit.setHint(null);
        } else {
            owner.signEdit.setHint(R.string.sign_default);
        }
    }
}
