/*
 * Gesture listener for CustomScrollView. A confirmed single tap fires the dismiss callback, but
 * only when no drag is in progress and a listener is set.
 */
package com.baidu.lifenote.ui.widget;

import android.view.GestureDetector;
import android.view.MotionEvent;

class SingleTapListener extends GestureDetector.SimpleOnGestureListener {
    final CustomScrollView owner;

    SingleTapListener(CustomScrollView scrollView) {
        super();
        owner = scrollView;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if(owner.isBeingDraged() == false && owner.singleTapListener != null) {
            owner.singleTapListener.onDismiss();
        }

        // Returns false in every case, so the tap is not reported as consumed.
        return false;
    }
}
