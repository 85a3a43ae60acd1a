package com.baidu.lifenote.ui.adapter;

import android.view.View;

/**
 * Sets the view GONE so the shrunk row takes no space.
 */
class HideOnEndListener extends com.a.a.c {
    final ItemAnimator owner;
    final View view;

    HideOnEndListener(ItemAnimator owner, View view) {
        this.owner = owner;
        this.view = view;
    }

    @Override
    public void c(com.a.a.a animation) {
        view.setVisibility(View.GONE);
    }

}
