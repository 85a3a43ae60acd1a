package com.baidu.lifenote.ui.widget;

import android.view.View;
import android.view.animation.Animation;

class ScrollBarAnimationListener implements Animation.AnimationListener {
    final ExtendedListView owner;

    ScrollBarAnimationListener(ExtendedListView listView) {
        owner = listView;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The out animation has run: the panel goes from hiding (2) to dismissed (1) and GONE. A
        // show that cleared the animation has already set visible (0), which stays.
        if (owner.scrollBarState == 2 && owner.scrollBarPanel != null) {
            owner.scrollBarState = 1;
            owner.scrollBarPanel.setVisibility(View.GONE);
        }
    }
}
