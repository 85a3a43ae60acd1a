/*
 * Turns a confirmed single tap on the note view into a toggle of NoteShowActivity's top panel.
 */
package com.baidu.lifenote.ui.activity;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * @ClassName NoteShowGestureListener
 * @Description 手势监听器
 */
class NoteShowGestureListener extends GestureDetector.SimpleOnGestureListener {
    
	final NoteShowActivity activity;

    NoteShowGestureListener(NoteShowActivity noteShowActivity) {
        activity = noteShowActivity;
    }

    /**
     * onSingleTapConfirmed fires only once a tap is known not to start a double tap; returning
     * true consumes it.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent motionevent) {
        activity.toggleTopPanel();
        return true;
    }
}
