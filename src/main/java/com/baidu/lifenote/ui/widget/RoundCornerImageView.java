/*
 * ImageView that rounds its top two corners by cornerRadius and keeps the bottom corners square.
 * onMeasure keeps bounds equal to the measured size. onDraw stacks two layers: the first holds a
 * white rounded shape, and the second receives the normal image drawing and is merged with SRC_IN,
 * so only pixels over that shape remain.
 */
package com.baidu.lifenote.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RoundCornerImageView extends ImageView {
    /**
     * Radius of the rounded corner.
     */
    private float cornerRadius;

    /**
     * Paint used to mask the rounded corner.
     */
    private Paint maskPaint;

    /**
     * Paint used to paint the background.
     */
    private Paint bgPaint;

    /**
     * Bounds of the view.
     */
    private RectF bounds;

    private Path clipPath;

    public RoundCornerImageView(Context context) {
        this(context, null);
    }

    public RoundCornerImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundCornerImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Takes effect on the next draw, since nothing here requests one. At the default of 0 the
     * corners are square.
     */
    public void setCornerRadius(float radius) {
        this.cornerRadius = radius;
    }

    private void init(Context context) {
        maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        bgPaint = new Paint();
        bgPaint.setAntiAlias(true);
        bgPaint.setColor(Color.WHITE);
        bounds = new RectF();
        clipPath = new Path();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Kept in step with the measured size so both layers and the rounded path cover the whole
        // view.
        bounds.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.saveLayer(bounds, bgPaint, Canvas.ALL_SAVE_FLAG);
        clipPath.reset();
        // The radii array holds x,y pairs for top-left, top-right, bottom-right and bottom-left,
        // so only the top corners are rounded.
        clipPath.addRoundRect(bounds, new float[]{cornerRadius, cornerRadius, cornerRadius,
                cornerRadius, 0, 0, 0, 0}, Path.Direction.CW);
        canvas.drawPath(clipPath, bgPaint);
        // maskPaint's SRC_IN takes effect when this layer is restored, keeping the image only
        // where the white shape was drawn.
        canvas.saveLayer(bounds, maskPaint, Canvas.ALL_SAVE_FLAG);
        super.onDraw(canvas);
        // The first restore merges the image layer through the mask, and the second puts the
        // result onto the view's canvas.
        canvas.restore();
        canvas.restore();
    }
}
