package com.baidu.lifenote.ui.widget;

import android.view.ViewGroup;

class TopMarginUpdater implements com.a.a.u {
    final CustomRelativeLayout owner;

    TopMarginUpdater(CustomRelativeLayout layout) {
        owner = layout;
    }

    @Override
    public void a(com.a.a.n animation) {
        // Uses the result of e(), cast to Integer, as scrollView's top margin. setLayoutParams
        // makes the view lay out again.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) owner.scrollView.getLayoutParams();
        layoutParams.topMargin = ((Integer)animation.e()).intValue();
        owner.scrollView.setLayoutParams(layoutParams);
    }
}
