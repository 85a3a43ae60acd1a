/*
 * Animates a fold of the view's content. onFoldStart snapshots the children into two bitmaps, one
 * for each half. During folding, each half is drawn through a four-point matrix onto a trapezoid
 * whose height shrinks with progress and whose narrow edge meets the other half at the fold. A
 * translucent black overlay shades each half, and light gray fills the sides. onFolding feeds
 * setFoldProgress, which rebuilds the corner points and matrices, and dispatchDraw uses the folded
 * drawing only while the bitmaps exist and progress is not exactly 1. Calls are expected in the
 * order onFoldStart, onFolding, onFoldEnd: progress set before capture is stored, but no matrices
 * are built from it.
 */
package com.baidu.lifenote.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.baidu.lifenote.common.AppInfoUtil;
import com.baidu.lifenote.ui.helper.FoldListener;

public class FoldingView extends RelativeLayout implements FoldListener {

    public static final String TAG = FoldingView.class.getSimpleName();

    /**
     * True between capture and recycle. It gates both capturing and the folded drawing path.
     */
    private boolean initialized;

    private Paint shadowPaint;
    private Paint backgroundPaint;

    /**
     * width of this view
     */
    private int width;
    /**
     * half height of this view
     */
    private int halfHeight;

    private Bitmap[] bitmaps;
    private Matrix[] bitmapMatrices;

    private Matrix leftMatrix;
    private Matrix rightMatrix;

    private Path clipPath;
    private Path foldedPath;
    private Path leftPath;
    private Path rightPath;

    /**
     * 1 means fully open. Once bitmaps exist, any other value switches drawing to the fold.
     */
    private float foldProgress = 1.0f;
    private float shadowAlpha;

    /**
     * Corners stored as x,y pairs in the order top-left, top-right, bottom-left, bottom-right;
     * even indexes hold x and odd indexes hold y.
     */
    private float[] sourcePoints = new float[8];
    private float[] leftPoints = new float[8];
    private float[] rightPoints = new float[8];

    public FoldingView(Context context) {
        this(context, null);
    }

    public FoldingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FoldingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initialize(context, attrs);
    }

    private void initialize(final Context context, final AttributeSet attrs) {
        if (AppInfoUtil.isHoneycombOrLater()) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        shadowPaint = new Paint();
        shadowPaint.setAntiAlias(true);
        shadowPaint.setStyle(Paint.Style.FILL);

        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(Color.rgb(0xee, 0xee, 0xee));

        bitmaps = new Bitmap[2];
        bitmapMatrices = new Matrix[2];

        leftMatrix = new Matrix();
        rightMatrix = new Matrix();

        clipPath = new Path();
        foldedPath = new Path();
        leftPath = new Path();
        rightPath = new Path();
    }

    private void drawFoldedPage(final Canvas canvas) {
        leftPath.reset();
        rightPath.reset();
        // Both side fills start at the top of the folded stack, y = 2·halfHeight·(1 − progress),
        // then follow the left or right edges of each half down, and close back to the start.
        leftPath.moveTo(0, 2 * halfHeight * (1 - foldProgress));
        rightPath.moveTo(width, 2 * halfHeight * (1 - foldProgress));

        Bitmap bmp;
        Matrix matrix;
        float offsetTop;
        for (int i = 0; i < 2; i++) {
            bmp = bitmaps[i];
            matrix = bitmapMatrices[i];
            if (bmp == null || bmp.isRecycled() || matrix == null)
                continue;

            shadowPaint.setColor(0xff000000);

            matrix.reset();

            // offsetTop = halfHeight·(2 + (i − 2)·p). With halfHeight 100 and p 0.5, the top half
            // starts at 100 and the bottom half at 150. Each half is 50 tall, so the pair ends at
            // the bottom edge, 200.
            offsetTop = halfHeight * (2 + (i - 2) * foldProgress);
            // The even half uses leftMatrix, which keeps the top edge full width and narrows the
            // bottom edge. The odd half uses rightMatrix, which is narrow on top, so the two
            // narrow edges meet at the fold line.
            if (i % 2 == 0) {
                matrix.postConcat(leftMatrix);
                matrix.postTranslate(0, offsetTop);
                canvas.drawBitmap(bmp, matrix, null);
                leftPath.lineTo(leftPoints[0], leftPoints[1] + offsetTop);
                leftPath.lineTo(leftPoints[4], leftPoints[5] + offsetTop);
                rightPath.lineTo(leftPoints[2], leftPoints[3] + offsetTop);
                rightPath.lineTo(leftPoints[6], leftPoints[7] + offsetTop);

                // Top-half shade reaches at most 60% opacity and bottom-half shade at most 30%,
                // both fading to zero at p 1. For example, p 0.5 gives alpha 76 for the top half.
                shadowAlpha = 0.6f * (1 - foldProgress);
                shadowPaint.setAlpha((int) (255 * shadowAlpha));
                // Maps the half's plain rectangle through the same matrix, so the shade covers
                // exactly the drawn trapezoid.
                clipPath.transform(matrix, foldedPath);
                foldedPath.close();
                canvas.drawPath(foldedPath, shadowPaint);
            } else {
                matrix.postConcat(rightMatrix);
                matrix.postTranslate(0, offsetTop);
                canvas.drawBitmap(bmp, matrix, null);
                leftPath.lineTo(rightPoints[0], rightPoints[1] + offsetTop);
                leftPath.lineTo(rightPoints[4], rightPoints[5] + offsetTop);
                rightPath.lineTo(rightPoints[2], rightPoints[3] + offsetTop);
                rightPath.lineTo(rightPoints[6], rightPoints[7] + offsetTop);

                shadowAlpha = 0.3f * (1 - foldProgress);
                shadowPaint.setAlpha((int) (255 * shadowAlpha));
                clipPath.transform(matrix, foldedPath);
                foldedPath.close();
                canvas.drawPath(foldedPath, shadowPaint);
            }
        }

        leftPath.close();
        canvas.drawPath(leftPath, backgroundPaint);
        rightPath.close();
        canvas.drawPath(rightPath, backgroundPaint);
    }

    /**
     * Draws the children straight into an ARGB bitmap through super.dispatchDraw, which bypasses
     * this class's override.
     */
    private Bitmap createSnapshot() {
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        super.dispatchDraw(canvas);

        return bitmap;
    }

    /**
     * Runs once per fold and is skipped while already initialized. With an odd height, halfHeight
     * rounds down, so the last pixel row is left out of both halves.
     */
    private void captureBitmaps() {
        if (initialized)
            return;

        Bitmap bitmap = createSnapshot();
        if (bitmap == null) {
            return;
        }

        width = bitmap.getWidth();
        halfHeight = bitmap.getHeight() / 2;

        for (int i = 0; i < 2; i++) {
            bitmapMatrices[i] = new Matrix();
            bitmaps[i] = Bitmap.createBitmap(bitmap, 0, halfHeight * i, width, halfHeight);
        }

        // The full snapshot is freed once both halves have been cut from it.
        bitmap.recycle();

        // clipPath is one half's untransformed rectangle, and sourcePoints holds its corners.
        // These are the source shapes for every matrix and shade.
        clipPath.reset();
        clipPath.moveTo(0, 0);
        clipPath.lineTo(width, 0);
        clipPath.lineTo(width, halfHeight);
        clipPath.lineTo(0, halfHeight);
        clipPath.close();

        sourcePoints[0] = 0;
        sourcePoints[2] = width;
        sourcePoints[4] = 0;
        sourcePoints[6] = width;
        sourcePoints[1] = 0;
        sourcePoints[3] = 0;
        sourcePoints[5] = halfHeight;
        sourcePoints[7] = halfHeight;

        initialized = true;

    }

    private void recycleBitmaps() {
        if (!initialized)
            return;

        Bitmap bmp;
        for (int i = 0; i < 2; i++) {
            bmp = bitmaps[i];
            bitmaps[i] = null;

            if (bmp != null && !bmp.isRecycled()) {
                bmp.recycle();
            }
        }

        initialized = false;
    }

    @Override
    protected void dispatchDraw(final Canvas canvas) {
        // The comparison is exact, so normal drawing resumes only at precisely 1.0 or when nothing
        // is captured.
        if ((foldProgress == 1.0f) || (!initialized)) {
            super.dispatchDraw(canvas);
        } else {
            drawFoldedPage(canvas);
        }
    }

    private void setFoldProgress(final float progress) {
        foldProgress = progress;
        if (!initialized)
            return;

        // Since alpha = asin(p), cos(alpha) = √(1 − p²), and the narrow edge is width·(1 − cos/8):
        // 7/8 of the width at p 0 and full width at p 1. For example, width 800 and p 0.6 give cos
        // 0.8, a factor of 0.9 and a 720 px edge centered at 40..760.
        double alpha = Math.asin(foldProgress);
        // Each half's height shrinks linearly with p, rounded up; for example, halfHeight 101 and
        // p 0.5 give 51.
        int foldedRefHeight = (int)Math.ceil(halfHeight * foldProgress);
        int foldedRefWidth = (int)Math.round(width * Math.max(Math
                .min(1.0f - Math.cos(alpha) / 8.0f, 1.0f), 0));

        leftPoints[0] = 0f;
        leftPoints[2] = width;
        leftPoints[4] = (width - foldedRefWidth) / 2;
        leftPoints[6] = (width + foldedRefWidth) / 2;
        leftPoints[1] = 0f;
        leftPoints[3] = 0f;
        leftPoints[5] = foldedRefHeight;
        leftPoints[7] = foldedRefHeight;
        // Maps the half's rectangle onto the trapezoid with the narrow bottom edge. rightMatrix
        // below does the same with the narrow edge on top.
        leftMatrix.setPolyToPoly(sourcePoints, 0, leftPoints, 0, 4);

        rightPoints[0] = (width - foldedRefWidth) / 2;
        rightPoints[2] = (width + foldedRefWidth) / 2;
        rightPoints[4] = 0f;
        rightPoints[6] = width;
        rightPoints[1] = 0f;
        rightPoints[3] = 0f;
        rightPoints[5] = foldedRefHeight;
        rightPoints[7] = foldedRefHeight;
        rightMatrix.setPolyToPoly(sourcePoints, 0, rightPoints, 0, 4);

        invalidate();
    }

    @Override
    public void onFoldStart() {
        captureBitmaps();
    }

    @Override
    public void onFolding(final float progress) {
        setFoldProgress(progress);
    }

    @Override
    public void onFoldEnd() {
        // Frees the halves and clears initialized, so dispatchDraw returns to normal drawing
        // whatever the last progress was.
        recycleBitmaps();
    }
}
