/*
 * Toggles ShowActivity's control panel on each touch-down. The shared animationFinished flag
 * chooses between the slide-out and slide-in animations, and each press flips the flag.
 */
package com.baidu.lifenote.ui.activity;

import android.view.MotionEvent;
import android.view.View;

class ShowTouchListener implements View.OnTouchListener {
    final ShowActivity activity;

    ShowTouchListener(ShowActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (activity.animationFinished) {
                activity.controlPanel.setVisibility(View.VISIBLE);
                activity.controlPanel.startAnimation(activity.slideOutAnimation);
            } else {
                activity.controlPanel.setVisibility(View.VISIBLE);
                activity.controlPanel.startAnimation(activity.slideInAnimation);
            }

            activity.animationFinished = !activity.animationFinished;
        }
        
        // Returning false leaves the touch unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }
}
