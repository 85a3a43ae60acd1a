/*
 * Gesture callbacks for ScrollFrame that pass confirmed single taps inside innerBounds to
 * singleTapListener and return its consumeTap result.
 */
package com.baidu.lifenote.ui.widget;

import android.view.GestureDetector;
import android.view.MotionEvent;

class FrameTapGestureListener extends GestureDetector.SimpleOnGestureListener {

    final ScrollFrame frame;

    FrameTapGestureListener(ScrollFrame frame) {
        this.frame = frame;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent ev) {
        boolean result = false;
        if (frame.singleTapListener != null && frame.innerBounds.contains((int) ev.getX(),
                (int) ev.getY())) {
            result = frame.singleTapListener.consumeTap();
        }
        return result;
    }

    @Override
    public boolean onDown(MotionEvent ev) {
        // Claims the down event only when a tap listener is set and the touch lies inside
        // innerBounds; coordinates are truncated to int.
        return frame.singleTapListener != null && frame.innerBounds
                .contains((int) ev.getX(), (int) ev.getY());
    }
}
