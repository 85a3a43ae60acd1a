/*
 * Quintic ease-out curve: f(t) = (t−1)^5 + 1. It starts fast and settles at 1.
 */
package com.baidu.lifenote.ui.widget;

import android.view.animation.Interpolator;

class QuinticEaseOutInterpolator implements Interpolator {
    final CustomRelativeLayout owner;

    QuinticEaseOutInterpolator(CustomRelativeLayout layout) {
        owner = layout;
    }

    @Override
    public float getInterpolation(float input) {
        // Example: t = 0.5 gives shifted -0.5, (-0.5)^5 = -0.03125, and the result is 0.96875; t =
        // 0 gives 0 and t = 1 gives 1.
        float shifted = input - 1f;
        return shifted * (shifted * shifted * shifted * shifted) + 1f;
    }
}
