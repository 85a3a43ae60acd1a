/*
 * Toggles one text view's background for press feedback: the left-button pressed drawable on
 * ACTION_DOWN, and transparent on ACTION_UP or ACTION_CANCEL.
 */
package com.baidu.lifenote.ui.fragment;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.baidu.lifenote.R;

/**
 * Left Button Touch Listener.
 */
class LeftButtonTouchListener implements View.OnTouchListener {

    final CustomDialogFragment dialogFragment;
    final TextView leftButton;

    LeftButtonTouchListener(CustomDialogFragment dialogFragment, TextView leftButton) {
        this.dialogFragment = dialogFragment;
        this.leftButton = leftButton;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            leftButton.setBackgroundResource(R.drawable.popbox_btn_left_pressed);
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            leftButton.setBackgroundColor(Color.TRANSPARENT);
        }
        // Returning false keeps the event unconsumed, so the view's click handling still runs
        // after the highlight appears.
        return false;
    }

}
