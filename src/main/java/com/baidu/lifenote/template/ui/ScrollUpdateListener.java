/*
 * Moves the page's scroll view to each value produced by the card's scroll animator, keeping the
 * horizontal scroll at zero.
 */
package com.baidu.lifenote.template.ui;

import com.nineoldandroids.animation.ValueAnimator;
import com.baidu.lifenote.ui.widget.CustomScrollView;

class ScrollUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    final NoteTypeCard card;

    final CustomScrollView scrollView;

    ScrollUpdateListener(NoteTypeCard card, CustomScrollView scrollView) {
        this.card = card;
        this.scrollView = scrollView;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The value is an Integer because animateCardIn builds the animator with
        // ValueAnimator.ofInt.
        int distance = (Integer)animation.getAnimatedValue();
        scrollView.scrollTo(0, distance);
    }

}
