/*
 * Builds an image matrix for NoteImageBGView from the drawable's intrinsic size and the view's
 * padded content area, then installs that matrix on the view.
 */
package com.baidu.lifenote.ui.widget;

import android.graphics.drawable.Drawable;

/**
 * This runnable fits the image in the image view
 */
class ImageFitRunnable implements Runnable {

    final NoteImageBGView view;

    ImageFitRunnable(NoteImageBGView view) {
        this.view = view;
    }

    @Override
    public void run() {
        Drawable drawable = view.getDrawable();
        if (drawable != null) {
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();
            // Drawables with no intrinsic size report -1, so those and zero-sized ones are
            // skipped.
            if (width > 0 && height > 0) {
                int vw = view.getMeasuredWidth() - view.getPaddingLeft() -
                        view.getPaddingRight();
                // Height uses maxImageHeight when it is positive, else the measured height; for
                // example, a measured width of 500 with 10+10 padding leaves 480.
                int vh = (view.maxImageHeight > 0 ? view.maxImageHeight :
                        view.getMeasuredHeight()) - view.getPaddingTop() -
                        view.getPaddingBottom();

                view.imageMatrix.reset();
                view.computeMatrix(width, height, vw, vh);
                view.setImageMatrix(view.imageMatrix);
            }
        }
    }
}
