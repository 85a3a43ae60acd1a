/*
 * Gives press feedback on a pair of image views: while a touch is down both show their pressed
 * left and right backgrounds, and on release or cancel both go back to transparent. onTouch
 * returns false, so the event is not consumed and the touched view's own click handling still
 * runs.
 */
package com.baidu.lifenote.ui.fragment;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.baidu.lifenote.R;

/**
 * Button Touch Listener.
 */
class DualImageButtonTouchListener implements View.OnTouchListener {
    final CustomDialogFragment dialogFragment;
    final ImageView leftView;
    final ImageView rightView;

    DualImageButtonTouchListener(CustomDialogFragment dialogFragment, ImageView leftView, ImageView rightView) {
        this.dialogFragment = dialogFragment;
        this.leftView = leftView;
        this.rightView = rightView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // ACTION_DOWN sets the pressed drawables on both views at once, whichever view v the
        // listener is attached to.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            leftView.setBackgroundResource(R.drawable.popbox_btn_left_pressed);
            rightView.setBackgroundResource(R.drawable.popbox_btn_right_pressed);
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            leftView.setBackgroundColor(Color.TRANSPARENT);
            rightView.setBackgroundColor(Color.TRANSPARENT);
        }
        return false;
    }

}
