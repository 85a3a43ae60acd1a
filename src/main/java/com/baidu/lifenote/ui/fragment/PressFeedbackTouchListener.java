/*
 * Highlights one text view with the popbox pressed drawable while a touch is down, and clears it
 * to transparent when the touch ends or is cancelled.
 */
package com.baidu.lifenote.ui.fragment;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.baidu.lifenote.R;

/**
 * Press Feedback Touch Listener.
 */
class PressFeedbackTouchListener implements View.OnTouchListener {

    final CustomDialogFragment dialogFragment;
    final TextView textView;

    PressFeedbackTouchListener(CustomDialogFragment dialogFragment, TextView textView) {
        this.dialogFragment = dialogFragment;
        this.textView = textView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only DOWN, UP and CANCEL change the background; other actions leave it as it is.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            textView.setBackgroundResource(R.drawable.popbox_btn_pressed);
        } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            textView.setBackgroundColor(Color.TRANSPARENT);
        }
        // false leaves the touch unconsumed, so the view's own press and click handling still runs
        // after this feedback.
        return false;
    }

}
