/*
 * On each animation frame, copies the animated value into the scroll view's top margin.
 */
package com.baidu.lifenote.ui.widget;

import com.nineoldandroids.animation.ValueAnimator;
import android.view.ViewGroup;

class TopMarginUpdater implements ValueAnimator.AnimatorUpdateListener {
    final CustomRelativeLayout owner;

    TopMarginUpdater(CustomRelativeLayout layout) {
        owner = layout;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) owner.scrollView.getLayoutParams();
        // The animator must produce Integer values, or this cast throws.
        layoutParams.topMargin = ((Integer)animation.getAnimatedValue()).intValue();
        // Setting the params again makes the layout apply the changed margin.
        owner.scrollView.setLayoutParams(layoutParams);
    }
}
