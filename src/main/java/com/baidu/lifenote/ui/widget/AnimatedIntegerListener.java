/*
 * Frame listener that reads each animated Integer value and sets it as the list's header margin,
 * passing false as the second argument; the animator must produce Integer values.
 */
package com.baidu.lifenote.ui.widget;

import com.nineoldandroids.animation.ValueAnimator;

class AnimatedIntegerListener implements ValueAnimator.AnimatorUpdateListener {

    final PullToRefreshListView listView;

    AnimatedIntegerListener(PullToRefreshListView listView) {
        this.listView = listView;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        int value = (Integer) animation.getAnimatedValue();
        listView.setHeaderMargin(value, false);
    }
}
