/*
 * Lays out children as a RelativeLayout and draws a frame drawable over them. The frame's bounds
 * are recomputed after each size change and scroll, and touches go to a GestureDetector before the
 * normal handling.
 */
package com.baidu.lifenote.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.baidu.lifenote.R;

public class ScrollFrame extends RelativeLayout {

    /**
     * Built during field initialisation, so it exists before the constructor creates the detector.
     */
    private GestureDetector.OnGestureListener gestureListener = new FrameTapGestureListener(this);
    private GestureDetector gestureDetector;

    public ScrollFrame(Context context) {
        this(context, null);
    }

    public ScrollFrame(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollFrame(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.gestureDetector = new GestureDetector(context, gestureListener);

        scrolledBounds = new Rect();
        innerBounds = new Rect();

        framePaint = new Paint();
        framePaint.setAntiAlias(true);
        framePaint.setColor(Color.RED);

        frameDrawable = getResources().getDrawable(
                R.drawable.note_show_card_frame);
    }

    // =================================
    // Frame Drawable supports
    // =================================

    private Paint framePaint;

    private Drawable frameDrawable;
    private Rect scrolledBounds;

    Rect innerBounds;

    TapHandler singleTapListener;

    public void setOnSingleTapListener(TapHandler singleTapListener) {
        this.singleTapListener = singleTapListener;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The frame is drawn after the children, so it overlays them.
        super.dispatchDraw(canvas);   
        frameDrawable.draw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateFrameBounds();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // RelativeLayout handling runs only for events the detector does not consume.
        boolean eventConsumed = gestureDetector.onTouchEvent(ev);
        if (!eventConsumed) {
            eventConsumed = super.onTouchEvent(ev);
        }

        return eventConsumed;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        updateFrameBounds();
    }

    /**
     * innerBounds is the padded local area with scrollY taken off its bottom, and scrolledBounds
     * shifts it by scrollY. For height 500, paddings 10 and scrollY 40, innerBounds spans 10 to
     * 450 and the drawable gets 50 to 490.
     */
    private void updateFrameBounds() {
        innerBounds.left = this.getPaddingLeft();
        innerBounds.top = this.getPaddingTop();
        innerBounds.right = this.getRight() - this.getLeft()
                - this.getPaddingRight();
        innerBounds.bottom = this.getBottom() - this.getTop()
                - this.getPaddingBottom() - this.getScrollY();

        scrolledBounds.left = innerBounds.left;
        scrolledBounds.top = this.getScrollY() + innerBounds.top;
        scrolledBounds.right = innerBounds.right;
        scrolledBounds.bottom = this.getScrollY() + innerBounds.bottom;

        frameDrawable.setBounds(scrolledBounds);
    }

}
