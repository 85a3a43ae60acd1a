/*
 * Sets the view to GONE when the animation ends, so a collapsed section at zero height stops
 * taking part in layout. ItemAnimator.collapse attaches it.
 */
package com.baidu.lifenote.ui.adapter;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import android.view.View;

class HideOnEndListener extends AnimatorListenerAdapter {
    final ItemAnimator owner;
    final View view;

    HideOnEndListener(ItemAnimator owner, View view) {
        this.owner = owner;
        this.view = view;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        view.setVisibility(View.GONE);
    }

}
