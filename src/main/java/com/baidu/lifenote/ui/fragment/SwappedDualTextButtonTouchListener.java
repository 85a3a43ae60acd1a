/*
 * Press feedback for two text buttons at once: a touch down gives the right view the right pressed
 * drawable and the left view the left one, and release or cancel makes both transparent. The
 * constructor takes the right view before the left.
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
class SwappedDualTextButtonTouchListener implements View.OnTouchListener {
    final CustomDialogFragment dialogFragment;
    final TextView rightView;
    final TextView leftView;

    SwappedDualTextButtonTouchListener(CustomDialogFragment dialogFragment,
            TextView rightView, TextView leftView) {
        this.dialogFragment = dialogFragment;
        this.rightView = rightView;
        this.leftView = leftView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            rightView.setBackgroundResource(R.drawable.popbox_btn_right_pressed);
            leftView.setBackgroundResource(R.drawable.popbox_btn_left_pressed);
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            rightView.setBackgroundColor(Color.TRANSPARENT);
            leftView.setBackgroundColor(Color.TRANSPARENT);
        }
        // Returning false passes the event on, so the touched view still handles its click.
        return false;
    }

}
