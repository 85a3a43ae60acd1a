/*
 * Sets the view's top margin on each animation frame to the animated offset plus a fixed base
 * margin. Example: a base of 20 and a value of -50 give -30.
 */
package com.baidu.lifenote.ui.adapter;

import com.nineoldandroids.animation.ValueAnimator;
import android.view.View;
import android.widget.RelativeLayout;

class TopMarginUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    final ItemAnimator owner;
    final View view;
    final int topMargin;

    TopMarginUpdateListener(ItemAnimator owner, View view, int topMargin) {
        this.owner = owner;
        this.view = view;
        this.topMargin = topMargin;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        int value = (Integer) animation.getAnimatedValue();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
        RelativeLayout.LayoutParams rlParam = (RelativeLayout.LayoutParams) lp;
        // With a base of zero or less, the margin is left unchanged, though the params are still
        // re-set.
        if (topMargin > 0) {
            rlParam.topMargin = value + topMargin;
        }
        view.setLayoutParams(rlParam);
    }

}
