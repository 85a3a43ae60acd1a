/*
 * Hides the bottom scroll panel of NoteShowActivity when its animation ends.
 */
package com.baidu.lifenote.ui.activity;

import android.view.View;
import android.view.animation.Animation;

/**
 * @ClassName NoteShowBottomAnimationListener
 * @Description 浏览页的底部面板动画监听器
 */
class NoteShowBottomAnimationListener extends NoteAnimationEndListener {
    final NoteShowActivity activity;

    NoteShowBottomAnimationListener(NoteShowActivity noteShowActivity) {
        super(noteShowActivity);
        activity = noteShowActivity;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Compares against the animation still attached to the panel, so a stale animation that
        // ends after a newer one started does not hide it.
        if (activity.scrollView.getAnimation() == animation) {
            activity.scrollView.setVisibility(View.GONE);
        }
    }
}
