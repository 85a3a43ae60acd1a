/*
 * Stand-in for the outside page-transform helper library (com.animation.view), written from this
 * project's calls: each setter hands the value on to the View's own property setter.
 */
package com.animation.view;

import android.view.View;

public final class PageTransformHelper {

    private PageTransformHelper() {
    }

    public static void setAlpha(View view, float alpha) {
        view.setAlpha(alpha);
    }

    public static void setScaleX(View view, float scaleX) {
        view.setScaleX(scaleX);
    }

    public static void setScaleY(View view, float scaleY) {
        view.setScaleY(scaleY);
    }

    public static void setTranslationX(View view, float translationX) {
        view.setTranslationX(translationX);
    }
}
