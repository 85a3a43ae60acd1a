/*
 * Animation listener that ignores start and repeat, and on the end sets the owning ShowPathView's
 * clickable flag so that view accepts clicks again.
 */
package com.baidu.lifenote.ui.widget;

import android.view.animation.Animation;

class AnimationEndListener implements Animation.AnimationListener {
    final ShowPathView owner;

    AnimationEndListener(ShowPathView view) {
        owner = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The item takes clicks once its content has faded in.
        owner.clickable = true;
    }
}
