/*
 * Animator end hook for CustomRelativeLayout. It stores the open state it was built with and
 * clears the animating flag, so isOpen only changes once the animation has finished.
 */
package com.baidu.lifenote.ui.widget;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;

class LayoutAnimationEndListener extends AnimatorListenerAdapter {
    final CustomRelativeLayout owner;
    final boolean target;

    LayoutAnimationEndListener(CustomRelativeLayout layout, boolean target) {
        super();
        owner = layout;
        this.target = target;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        // If the animation never ends, isAnimating stays true.
        owner.isOpen = this.target;
        owner.isAnimating = false;
    }
}
