/*
 * Updates a row's expandable area and its voice button on each animation frame. The animated
 * integer becomes the view's layout height. The voice button's top margin moves linearly from
 * startTopMargin to endTopMargin as the height moves from startHeight to endHeight, so the button
 * tracks the growing or shrinking section.
 */
package com.baidu.lifenote.ui.adapter;

import com.nineoldandroids.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

class ExpandUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    final ItemAnimator owner;
    final View view;
    final View voiceButton;
    final int startTopMargin;
    final int endTopMargin;
    final int startHeight;
    final int endHeight;

    ExpandUpdateListener(ItemAnimator owner, View view, View voiceBtn,
                         int startTopMargin, int endTopMargin,
                         int startHeight, int endHeight) {
        this.owner = owner;
        this.view = view;
        voiceButton = voiceBtn;
        this.startTopMargin = startTopMargin;
        this.endTopMargin = endTopMargin;
        this.startHeight = startHeight;
        this.endHeight = endHeight;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        int value = (Integer) animation.getAnimatedValue();
        // The cast requires the view to sit in a RelativeLayout, and the voice button's parent
        // must use margin layout params.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
        lp.height = value;
        view.setLayoutParams(lp);
        ViewGroup.MarginLayoutParams marginLp = (ViewGroup.MarginLayoutParams)
                voiceButton.getLayoutParams();
        int topMargin = 0;
        // Example: margins 40 to -60 over heights 0 to 100 give 40 + (-100)*50/100 = -10 at height
        // 50. Multiplying before dividing keeps integer precision. endHeight must differ from
        // startHeight, or the division throws ArithmeticException.
        topMargin = startTopMargin + (endTopMargin - startTopMargin)
                * (value - startHeight) / (endHeight - startHeight);
        marginLp.topMargin = topMargin;
        voiceButton.setLayoutParams(marginLp);
    }

}
