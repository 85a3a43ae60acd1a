/*
 * Writes each animated integer into the view's layout height, so a ValueAnimator over heights
 * resizes the view frame by frame. The view must have RelativeLayout params.
 */
package com.baidu.lifenote.ui.adapter;

import com.nineoldandroids.animation.ValueAnimator;
import android.view.View;
import android.widget.RelativeLayout;

class HeightUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    final ItemAnimator owner;
    final View view;

    HeightUpdateListener(ItemAnimator owner, View view) {
        this.owner = owner;
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        int value = (Integer) animation.getAnimatedValue();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
        lp.height = value;
        // Re-setting the params makes the view request a new layout with the new height.
        view.setLayoutParams(lp);

    }

}
