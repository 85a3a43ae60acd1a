/*
 * Hides NoteShowActivity's top panel when its animation ends.
 */
package com.baidu.lifenote.ui.activity;

import android.view.View;
import android.view.animation.Animation;

/**
 * @ClassName NoteShowTopAnimationListener
 * @Description 浏览页的顶部面板动画监听器
 */
class NoteShowTopAnimationListener extends NoteAnimationEndListener {

    final NoteShowActivity activity;

    NoteShowTopAnimationListener(NoteShowActivity noteShowActivity) {
        super(noteShowActivity);
        activity = noteShowActivity;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Hides the panel only if the ended animation is still the panel's current one, so a stale
        // animation cannot hide a panel that a newer animation is showing.
        if (activity.topPanel.getAnimation() == animation) {
            activity.topPanel.setVisibility(View.GONE);
        }
    }
}
