/*
 * Stand-in for the obfuscated NineOldAndroids view helper (com.a.c), written from this project's
 * calls: each setter hands the value on to the View's own property setter.
 */
package com.a.c;

import android.view.View;

public final class a_2 {

    private a_2() {
    }

    /** Alpha. */
    public static void a(View view, float value) {
        view.setAlpha(value);
    }

    /** Pivot x. */
    public static void b(View view, float value) {
        view.setPivotX(value);
    }

    /** Pivot y. */
    public static void c(View view, float value) {
        view.setPivotY(value);
    }

    /** Scale x. */
    public static void d(View view, float value) {
        view.setScaleX(value);
    }

    /** Scale y. */
    public static void e(View view, float value) {
        view.setScaleY(value);
    }
}
