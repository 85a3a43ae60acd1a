/*
 * Runs the card's scroll-in animation once after the delay set in NoteTypeCard.initView, unless a
 * click has already cleared pendingRunnable.
 */
package com.baidu.lifenote.template.ui;

class DelayedStartRunnable implements Runnable {

    final NoteTypeCard card;

    DelayedStartRunnable(NoteTypeCard card) {
        this.card = card;
    }

    @Override
    public void run() {
        if (card.pendingRunnable != null) {
            card.pendingRunnable = null;
            card.animateCardIn();
        }
    }

}
