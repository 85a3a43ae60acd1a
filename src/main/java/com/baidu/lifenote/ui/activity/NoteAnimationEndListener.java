package com.baidu.lifenote.ui.activity;

import android.view.animation.Animation;

/**
 * Base of the note viewer's panel animation listeners: only the end of an animation matters.
 */
abstract class NoteAnimationEndListener implements Animation.AnimationListener {
    NoteAnimationEndListener(NoteShowActivity activity) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
