/*
 * Reaches ShowActivity's controlPanel field directly; only the end of an animation triggers any
 * action.
 */
package com.baidu.lifenote.ui.activity;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides the control panel once its slide-out animation ends.
 */
class ShowAnimationListener implements Animation.AnimationListener {
    final ShowActivity activity;

    ShowAnimationListener(ShowActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // GONE, unlike INVISIBLE, also frees the panel's layout space.
        activity.controlPanel.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
