/*
 * Animation-end callback that undoes an item's animation state: it clears the view's
 * list_anim_task tag and the owner's animatedView, then re-applies the layout params. The saved
 * top margin is restored only when it is positive.
 */
package com.baidu.lifenote.ui.adapter;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import android.view.View;
import android.widget.RelativeLayout;

import com.baidu.lifenote.R;

class AnimEndListener extends AnimatorListenerAdapter {

    final ItemAnimator owner;

    final View view;

    final int topMargin;

    AnimEndListener(ItemAnimator owner, View view, int topMargin) {
        this.owner = owner;
        this.view = view;
        this.topMargin = topMargin;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        view.setTag(R.id.list_anim_task, null);
        owner.animatedView = null;
        // The cast requires the animated view to sit in a RelativeLayout.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
        if (topMargin > 0) {
            lp.topMargin = topMargin;
        }
        view.setLayoutParams(lp);
    }

}
