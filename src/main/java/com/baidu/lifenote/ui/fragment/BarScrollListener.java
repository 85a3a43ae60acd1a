/*
 * Drawer scroll callback that keeps the add area centred by giving it equal left and right margins
 * derived from the drawer's offset.
 */
package com.baidu.lifenote.ui.fragment;

import android.widget.RelativeLayout;

import com.baidu.lifenote.ui.widget.ActionCallback;

class BarScrollListener implements ActionCallback {

    final CreateNoteBar bar;

    final int maxWidth;

    final int leftInset;

    BarScrollListener(CreateNoteBar bar, int maxWidth, int leftInset) {
        this.bar = bar;
        this.maxWidth = maxWidth;
        this.leftInset = leftInset;
    }

    @Override
    public void onAction() {}

    @Override
    public void onCancel() {}

    @Override
    public void onActionAt(int offset) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) bar.addLayout.getLayoutParams();
        // The offset is negated, scaled by (1 + leftInset / maxWidth) and then halved. For
        // example, offset −200, maxWidth 400 and leftInset 40 give 220, so each margin is 110.
        float insetLeft = -offset + -offset * 1.0f / maxWidth * leftInset;
        lp.rightMargin = lp.leftMargin = (int) (insetLeft * 0.5f);
        bar.addLayout.setLayoutParams(lp);
    }
}
