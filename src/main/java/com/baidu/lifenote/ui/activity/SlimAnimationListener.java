package com.baidu.lifenote.ui.activity;

import android.view.animation.Animation;

/**
 * When the intro animation ends, schedules the jump to the note editor.
 */
class SlimAnimationListener implements Animation.AnimationListener {
    final EducationSlimActivity activity;

    SlimAnimationListener(EducationSlimActivity activity) {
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
