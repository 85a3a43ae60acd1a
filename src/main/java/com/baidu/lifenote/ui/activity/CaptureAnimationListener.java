package com.baidu.lifenote.ui.activity;

import android.view.View;
import android.view.animation.Animation;

/**
 * End of the "return from filter" slide: the screenshot has left the screen, so it is hidden and
 * its captured bitmap dropped.
 */
class CaptureAnimationListener implements Animation.AnimationListener {
    final HomeActivity activity;

    CaptureAnimationListener(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        activity.screenShotView.setVisibility(View.GONE);
        activity.screenShotView.setImageBitmap(null);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
