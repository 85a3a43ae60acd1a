/*
 * Press feedback for a right-hand text button: the right pressed drawable on ACTION_DOWN, and a
 * transparent background on ACTION_UP or ACTION_CANCEL.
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
class RightButtonHighlightTouchListener implements View.OnTouchListener {

    final CustomDialogFragment dialogFragment;
    final TextView rightButton;

    RightButtonHighlightTouchListener(CustomDialogFragment dialogFragment, TextView rightButton) {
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
        // Not consuming the event lets the button's click handling run as usual after the
        // highlight.
        return false;
    }

}
