/*
 * Cross-fades an ImageView from its previous drawable to a newly set one. setImageDrawable
 * remembers the outgoing drawable and stamps the fade start time when one non-null drawable
 * replaces another. onDraw paints the old drawable with falling alpha, using the view's image
 * matrix and padding, then lets ImageView paint the new one with rising alpha. It re-posts a
 * redraw every 30 ms until the fade completes, then drops the old drawable.
 */
package com.baidu.lifenote.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.baidu.lifenote.common.AppInfoUtil;

public class ImageTransView extends ImageView {
    /**
     * Fade length in milliseconds; zero or less makes the new image appear at full opacity at
     * once.
     */
    private long fadeDuration = 600;
    private Drawable previousDrawable;
    /**
     * Starts at 0, so before any swap now minus startTime is large and the first image is drawn
     * fully opaque without fading.
     */
    private long startTime = 0;
    private Interpolator interpolator = new LinearInterpolator();

    public ImageTransView(Context context) {
        this(context, null);
    }

    public ImageTransView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageTransView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs, defStyle);
    }

    @SuppressLint("InlinedApi")
    private void initView(Context context, AttributeSet attrs, int defStyle) {
        if (AppInfoUtil.isHoneycombOrLater()) {
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        Path path = new Path();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Taken on every call, but the timer restarts only when a different non-null drawable
        // replaces a non-null one; setting the first image or clearing it leaves startTime alone.
        previousDrawable = getDrawable();
        if (drawable != null && previousDrawable != drawable && previousDrawable != null) {
            startTime = AnimationUtils.currentAnimationTimeMillis();
        }
        super.setImageDrawable(drawable);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float alpha;
        long now = AnimationUtils.currentAnimationTimeMillis();
        if (this.fadeDuration <= 0) {
            alpha = 1.0f;
        } else {
            // Fade progress: 300 ms into a 600 ms fade gives 0.5, so the old and new drawables
            // both get alpha (int)(0.5 * 255) = 127.
            alpha = (float)(now - startTime) / fadeDuration;
        }
        
        alpha = Math.max(0f, Math.min(alpha, 1.0f));
        if (previousDrawable != null) {
            // Drawing a recycled bitmap throws, so such an outgoing image is skipped and only the
            // new one fades in.
            if (previousDrawable instanceof BitmapDrawable && ((BitmapDrawable) previousDrawable).getBitmap().isRecycled()) {
                // 如果Bitmap被回收
            } else {
                previousDrawable.setAlpha((int)(interpolator.getInterpolation(1 - alpha) * 0xFF));
                drawWithMatrix(canvas, previousDrawable);
            }
        }

        Drawable currentDrawable = getDrawable();
        if (currentDrawable != null) {
            currentDrawable.setAlpha((int)(interpolator.getInterpolation(alpha) * 0xFF));
            super.onDraw(canvas);
        }

        // Keeps the fade running; once alpha reaches 1 the old drawable is released so later draws
        // paint only the current one.
        if (alpha < 1) {
            postInvalidateDelayed(30);
        } else {
            if (previousDrawable != null) {
                previousDrawable = null;
            }
        }
    }

    private void drawWithMatrix(Canvas canvas, Drawable drawable) {
        if (drawable != null) {
            // A dimension of 0 means nothing to draw; -1, meaning no intrinsic size, still passes.
            if (drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0) {
                return;
            }
            int saveCount;
            Matrix matrix = getImageMatrix();
            // The canvas is transformed only for a non-identity matrix or top, bottom or left padding;
            // otherwise the drawable draws in its own bounds.
            boolean flag = (matrix != null && !matrix.isIdentity()) || (getPaddingTop() != 0 || getPaddingBottom() != 0 || getPaddingLeft() != 0);
            if (flag) {
                saveCount = canvas.getSaveCount();
                canvas.save();
                // getCropToPadding needs Jelly Bean, so on older versions the old image is not
                // clipped to the padding.
                if (AppInfoUtil.isJellyBeanOrLater() && getCropToPadding()) {
                    int sx = getScrollX();
                    int sy = getScrollY();
                    canvas.clipRect(sx + getPaddingLeft(), sy + getPaddingTop(),
                            sx + getRight() - getLeft() - getPaddingRight(), sy + getBottom()
                                    - getTop() - getPaddingBottom());
                }
                canvas.translate(getPaddingLeft(), getPaddingTop());
                if (matrix != null && !matrix.isIdentity()) {
                    canvas.concat(matrix);
                }
                drawable.draw(canvas);
                canvas.restoreToCount(saveCount);
            } else {
                drawable.draw(canvas);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Lets a detached view stop holding the outgoing drawable.
        previousDrawable = null;
    }
}
