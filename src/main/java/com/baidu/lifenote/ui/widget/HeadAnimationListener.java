package com.baidu.lifenote.ui.widget;

import android.view.animation.Animation;

class HeadAnimationListener implements Animation.AnimationListener {
    final UserHomeView owner;

    HeadAnimationListener(UserHomeView homeView) {
        owner = homeView;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The flip leaves head_self on screen; the count is reset and the user's head shown again.
        owner.animationCount = 0;
        owner.notifyUserProfileChanged();
    }
}
