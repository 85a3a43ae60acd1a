/*
 * Stand-in for the obfuscated NineOldAndroids animation library: the value animator, handing on
 * to android.animation.ValueAnimator.
 */
package com.a.a;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.animation.Interpolator;

import java.util.ArrayList;

public class n extends a {

    private final ValueAnimator animator;

    private final ArrayList<u> updateListeners = new ArrayList<u>();

    private n(ValueAnimator animator) {
        this.animator = animator;
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                for (u listener : new ArrayList<u>(updateListeners)) {
                    listener.a(n.this);
                }
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                for (b listener : new ArrayList<b>(listeners)) {
                    listener.a(n.this);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                for (b listener : new ArrayList<b>(listeners)) {
                    listener.c(n.this);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                for (b listener : new ArrayList<b>(listeners)) {
                    listener.b(n.this);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    /** An animator running between the given int values. */
    public static n a(int... values) {
        return new n(ValueAnimator.ofInt(values));
    }

    /** Sets the duration in milliseconds. */
    public n a(long duration) {
        animator.setDuration(duration);
        return this;
    }

    public void a(u listener) {
        if (!updateListeners.contains(listener)) {
            updateListeners.add(listener);
        }
    }

    public void a(Interpolator interpolator) {
        animator.setInterpolator(interpolator);
    }

    /** Starts the animation. */
    public void a() {
        animator.start();
    }

    /** The current animated value (an Integer for int animators). */
    public Object e() {
        return animator.getAnimatedValue();
    }
}
