/*
 * Highlights a right-side text button while it is pressed, using the right pressed drawable on
 * ACTION_DOWN and going back to transparent when the touch is released or cancelled.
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
class RightButtonTouchListener implements View.OnTouchListener {

    final CustomDialogFragment dialogFragment;
    final TextView rightButton;

    RightButtonTouchListener(CustomDialogFragment dialogFragment, TextView rightButton) {
        this.dialogFragment = dialogFragment;
        this.rightButton = rightButton;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            rightButton.setBackgroundResource(R.drawable.popbox_btn_right_pressed);
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            rightButton.setBackgroundColor(Color.TRANSPARENT);
        }
        // Returning false lets the event continue to the view, so taps still register as clicks.
        return false;
    }

}
