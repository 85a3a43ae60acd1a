/*
 * Returns (x-1)^5 + 1: 0 maps to 0, 1 to 1 and 0.5 to 0.96875.
 */
package com.baidu.lifenote.ui.widget;

import android.view.animation.Interpolator;

final class QuinticOutInterpolator implements Interpolator {

    @Override
    public float getInterpolation(float input) {
        float t = input - 1;
        return t * (t * t * t * t) + 1;
    }
}
