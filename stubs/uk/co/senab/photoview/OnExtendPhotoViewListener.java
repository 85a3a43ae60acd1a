/*
 * Stand-in for a customised fork of the PhotoView library (uk.co.senab.photoview), written from
 * this project's calls: the hooks a subclass uses to take over parts of PhotoView's matrix work.
 * A hook that returns true has handled the step itself (PhotoView then only shows the matrix as it
 * stands); false lets PhotoView do its own.
 */
package uk.co.senab.photoview;

import android.graphics.Matrix;
import android.view.MotionEvent;

public interface OnExtendPhotoViewListener {

    /** The base (fit-centre) matrix was rebuilt and the user matrix reset. */
    void onUpdateBaseMatrix(Matrix baseMatrix);

    /** True: skip PhotoView's own centring and edge clamping of the image. */
    boolean onCheckMatrixBounds();

    /** True: no fling after a drag. */
    boolean onFling();

    /** Called after each drag step; true when the hook has kept the image in bounds. */
    boolean onDrag();

    /** Called when an animated (double-tap) zoom ends; true when the hook has fixed the bounds. */
    boolean onAnimatedZoomEnd();

    /** A finger went down; true consumes the whole gesture. */
    boolean onTouchDown(MotionEvent event);

    /** The last finger went up; true when the hook has fixed the bounds (no zoom-back). */
    boolean onTouchUp();
}
