/*
 * Tracks the lifetime of the scroll animation that NoteTypeCard.animateCardIn starts. It keeps the
 * running animator in card.scrollAnimator while it plays, so a second scroll is not started on top
 * of it.
 */
package com.baidu.lifenote.template.ui;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

class AnimatorStateListener implements Animator.AnimatorListener {

    final NoteTypeCard card;

    final ValueAnimator animator;

    AnimatorStateListener(NoteTypeCard card, ValueAnimator animator) {
        this.card = card;
        this.animator = animator;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        card.scrollAnimator = animator;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        // do nothing
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Clearing here lets animateCardIn start a new scroll once this one has finished.
        card.scrollAnimator = null;
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
        // do nothing
    }

}
