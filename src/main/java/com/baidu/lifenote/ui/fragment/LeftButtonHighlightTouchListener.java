/*
 * Shows a pressed left-button background on one text view while a touch is down, and clears it to
 * transparent on ACTION_UP or ACTION_CANCEL. onTouch returns false, so the touch is not consumed
 * and the view still receives its normal click.
 */
package com.baidu.lifenote.ui.fragment;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.baidu.lifenote.R;

/**
 * Button Touch Listener.
 */
class LeftButtonHighlightTouchListener implements View.OnTouchListener {

    final CustomDialogFragment dialogFragment;
    final TextView leftButton;

    LeftButtonHighlightTouchListener(CustomDialogFragment dialogFragment, TextView leftButton) {
        this.dialogFragment = dialogFragment;
        this.leftButton = leftButton;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Actions other than DOWN, UP and CANCEL, such as ACTION_MOVE, keep whatever background is
        // currently set.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            leftButton.setBackgroundResource(R.drawable.popbox_btn_left_pressed);
        } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            leftButton.setBackgroundColor(Color.TRANSPARENT);
        }
        return false;
    }

}
