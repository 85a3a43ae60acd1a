package com.baidu.lifenote.ui.activity;

import android.view.animation.Animation;

/**
 * When the intro animation ends, schedules the jump to the note editor.
 */
class SexAnimationListener implements Animation.AnimationListener {
    final EducationSexActivity activity;

    SexAnimationListener(EducationSexActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        activity.openCreateNote(1500);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
