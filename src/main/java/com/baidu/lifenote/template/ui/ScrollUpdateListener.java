package com.baidu.lifenote.template.ui;

import com.baidu.lifenote.ui.widget.CustomScrollView;

class ScrollUpdateListener implements com.a.a.u {

    final NoteTypeCard card;

    final CustomScrollView scrollView;

    ScrollUpdateListener(NoteTypeCard card, CustomScrollView scrollView) {
        this.card = card;
        this.scrollView = scrollView;
    }

    @Override
    public void a(com.a.a.n animation) {
        // The value is applied as the vertical scroll position. The cast requires it to be an
        // Integer.
        int distance = (Integer)animation.e();
        scrollView.scrollTo(0, distance);
    }

}
