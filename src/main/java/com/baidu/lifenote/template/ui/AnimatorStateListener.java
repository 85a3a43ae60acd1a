package com.baidu.lifenote.template.ui;

class AnimatorStateListener implements com.a.a.b {

    final NoteTypeCard card;

    final com.a.a.n animator;

    AnimatorStateListener(NoteTypeCard card, com.a.a.n animator) {
        this.card = card;
        this.animator = animator;
    }

    @Override
    public void a(com.a.a.a animation) {
        // Marks a scroll as running so that animateCardIn does not start another.
        card.scrollAnimator = animator;
    }

    @Override
    public void b(com.a.a.a animation) {
        // do nothing
    }

    @Override
    public void c(com.a.a.a animation) {
        // Clearing the field lets a later animateCardIn start again.
        card.scrollAnimator = null;
    }

}
