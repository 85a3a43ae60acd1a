/*
 * Full-screen guide animation in two stages. First a shine image expands from the screen centre
 * and fades out while a dark overlay lightens; then two icons fade in and rise by 60 dp. init
 * loads the shine and computes the shine and icon rects from the display size. startAnimation
 * resets elapsed, copies the icon start rects into the moving rects and starts a 20 ms Handler
 * tick. Each run() call updates the shine and icon state, requests a redraw and advances elapsed
 * by 20 until it passes 5000 ms, with no callback at the end. onDraw picks the stage from elapsed
 * alone, and resetAnimation cancels pending ticks and goes back to the still first frame.
 */
package com.baidu.lifenote.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.baidu.lifenote.R;
import com.baidu.lifenote.common.AppInfoUtil;

public class GuideTypeBView extends View implements Runnable {

    public static final String TAG = GuideTypeBView.class.getSimpleName();

    private Bitmap bgBitmap;
    private Bitmap shineBitmap;
    private Bitmap firstIconBitmap;
    private Bitmap secondIconBitmap;
    private Paint bgPaint;
    private Paint shinePaint;
    private Paint iconPaint;
    private Rect screenRect = null;
    /**
     * The shine at its natural size, centred on the screen. It is not modified after init;
     * updateShine grows shineZoomRect outward from it on each tick.
     */
    private Rect shineRect = null;
    private RectF shineZoomRect = null;
    /**
     * Fixed start and end positions for each icon. firstIconRect and secondIconRect are the
     * mutable copies that move between them.
     */
    private Rect firstIconStartRect = null;
    private Rect firstIconEndRect = null;
    private Rect secondIconStartRect = null;
    private Rect secondIconEndRect = null;
    private Rect firstIconRect = null;
    private Rect secondIconRect = null;
    private Handler handler;
    private int elapsed;
    private int overlayColor;

    public GuideTypeBView(Context context) {
        this(context, null);
    }

    public GuideTypeBView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GuideTypeBView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        bgPaint = new Paint();
        iconPaint = new Paint();
        shinePaint = new Paint();
        shineBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.shine);

        handler = new Handler();
        screenRect = new Rect(0, 0,
                AppInfoUtil.getDisplayWidth(getContext()), AppInfoUtil.getDisplayHeight(getContext()));
        // Centres the shine bitmap, at its natural size, on the display.
        shineRect = new Rect((AppInfoUtil.getDisplayWidth(getContext()) - shineBitmap.getWidth()) / 2,
                (AppInfoUtil.getDisplayHeight(getContext()) - shineBitmap.getHeight()) / 2,
                (AppInfoUtil.getDisplayWidth(getContext()) + shineBitmap.getWidth()) / 2,
                (AppInfoUtil.getDisplayHeight(getContext()) + shineBitmap.getHeight()) / 2);
        // Both icons are centred horizontally. The first moves from 200 dp to 140 dp below the top
        // and the second from 270 dp to 210 dp, so both rise by 60 dp and keep a 70 dp gap between
        // their tops.
        firstIconStartRect = new Rect((AppInfoUtil.getDisplayWidth(getContext()) - firstIconBitmap.getWidth()) / 2,
                AppInfoUtil.dipToPx(getContext(), 200),
                (AppInfoUtil.getDisplayWidth(getContext()) + firstIconBitmap.getWidth()) / 2,
                AppInfoUtil.dipToPx(getContext(), 200) + firstIconBitmap.getHeight());
        firstIconEndRect = new Rect((AppInfoUtil.getDisplayWidth(getContext()) - firstIconBitmap.getWidth()) / 2,
                AppInfoUtil.dipToPx(getContext(), 140),
                (AppInfoUtil.getDisplayWidth(getContext()) + firstIconBitmap.getWidth()) / 2,
                AppInfoUtil.dipToPx(getContext(), 140) + firstIconBitmap.getHeight());
        secondIconStartRect = new Rect((AppInfoUtil.getDisplayWidth(getContext()) - secondIconBitmap.getWidth()) / 2,
                AppInfoUtil.dipToPx(getContext(), 270),
                (AppInfoUtil.getDisplayWidth(getContext()) + secondIconBitmap.getWidth()) / 2,
                AppInfoUtil.dipToPx(getContext(), 270) + secondIconBitmap.getHeight());
        secondIconEndRect = new Rect((AppInfoUtil.getDisplayWidth(getContext()) - secondIconBitmap.getWidth()) / 2,
                AppInfoUtil.dipToPx(getContext(), 210),
                (AppInfoUtil.getDisplayWidth(getContext()) + secondIconBitmap.getWidth()) / 2,
                AppInfoUtil.dipToPx(getContext(), 210) + secondIconBitmap.getHeight());
        // The icons stay invisible until updateIcons starts fading them in at 2000 ms.
        iconPaint.setAlpha(0);
        shineZoomRect = new RectF((AppInfoUtil.getDisplayWidth(getContext()) - shineBitmap.getWidth()) / 2,
                (AppInfoUtil.getDisplayHeight(getContext()) - shineBitmap.getHeight()) / 2,
                (AppInfoUtil.getDisplayWidth(getContext()) + shineBitmap.getWidth()) / 2,
                (AppInfoUtil.getDisplayHeight(getContext()) + shineBitmap.getHeight()) / 2);
        // Overlay alpha 165 is used for the still frame only. Once ticking starts, updateShine
        // replaces it with values falling from 90 to 0.
        overlayColor = Color.argb(165, 0, 0, 0);
    }

    public void startAnimation() {
        elapsed = 0;
        iconPaint.setAlpha(0);
        // These are copies, so moving the icons leaves the start rects untouched and every restart
        // begins from the same place.
        firstIconRect = new Rect(firstIconStartRect);
        secondIconRect = new Rect(secondIconStartRect);
        handler.postDelayed(this, 20);
    }

    public void resetAnimation() {
        elapsed = 0;
        iconPaint.setAlpha(0);
        overlayColor = Color.argb(165, 0, 0, 0);
        // Cancelling the pending tick stops the loop, and elapsed 0 makes onDraw show the still
        // first frame again. The icon rects are left as they are because startAnimation rebuilds
        // them.
        handler.removeCallbacks(this);
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Stages: at elapsed 0 the still frame is shown with the 165 overlay. Under 2000 ms the
        // shine plays over the lightening overlay. From 2000 ms on, only the background and the
        // icons are drawn, with no overlay.
        if (elapsed == 0) {
            canvas.drawBitmap(bgBitmap, null, screenRect, bgPaint);
            canvas.drawColor(overlayColor);
        } else if (elapsed < 2000) {
            canvas.drawBitmap(bgBitmap, null, screenRect, bgPaint);
            canvas.drawColor(overlayColor);
            canvas.drawBitmap(shineBitmap, null, shineZoomRect, shinePaint);
        } else {
            canvas.drawBitmap(bgBitmap, null, screenRect, bgPaint);
            canvas.drawBitmap(firstIconBitmap, null, firstIconRect, iconPaint);
            canvas.drawBitmap(secondIconBitmap, null, secondIconRect, iconPaint);
        }
    }


    private void updateShine() {
        if (elapsed < 2000) {
            // Over 2000 ms the shine grows outward by up to ten times its own size on each side
            // while fading out. At 1000 ms the ratio of 0.5 gives uX of five bitmap widths, shine
            // alpha 128 and overlay alpha 45.
            float ratio = (float) elapsed / (float) (2000);
            int uX = (int) (shineBitmap.getWidth() * 10.0f * ratio);
            int uY = (int) (shineBitmap.getHeight() * 10.0f * ratio);
            shinePaint.setAlpha(255 - (int) (ratio * 255));
            shineZoomRect.left = shineRect.left - uX;
            shineZoomRect.right = shineRect.right + uX;
            shineZoomRect.top = shineRect.top - uY;
            shineZoomRect.bottom = shineRect.bottom + uY;
            overlayColor = Color.argb(90 - (int) (ratio * 90), 0, 0, 0);
        }
    }

    private void updateIcons() {
        // The icons fade in and rise between 2000 and 2600 ms, relying on the moving rects created
        // by startAnimation. Ticks are multiples of 20, so 2600 is hit exactly, leaving alpha 255
        // with the rects on their end positions. The horizontal shifts are zero because start and
        // end share their left edge.
        if ((elapsed >= 2000) && (elapsed <= 2600)) {
            float ratio = (elapsed - (float) 2000) / (float) (600);
            iconPaint.setAlpha((int) ((float) 255 * ratio));

            float w1 = (firstIconStartRect.left - firstIconEndRect.left) * ratio;
            float h1 = (firstIconStartRect.top - firstIconEndRect.top) * ratio;
            float w2 = (secondIconStartRect.left - secondIconEndRect.left) * ratio;
            float h2 = (secondIconStartRect.top - secondIconEndRect.top) * ratio;

            // Bottom and right are rebuilt from the bitmap size, so each rect keeps its icon's
            // natural size while it moves.
            firstIconRect.top = firstIconStartRect.top - (int) h1;
            firstIconRect.bottom = firstIconRect.top + firstIconBitmap.getHeight();
            firstIconRect.left = firstIconStartRect.left - (int) w1;
            firstIconRect.right = firstIconRect.left + firstIconBitmap.getWidth();

            secondIconRect.top = secondIconStartRect.top - (int) h2;
            secondIconRect.bottom = secondIconRect.top + secondIconBitmap.getHeight();
            secondIconRect.left = secondIconStartRect.left - (int) w2;
            secondIconRect.right = secondIconRect.left + secondIconBitmap.getWidth();
        }
    }

    @Override
    public void run() {
        // Keeps ticking through elapsed 5000. After that it simply stops posting and holds the
        // last icon frame.
        if (elapsed <= 5000) {
            updateShine();
            updateIcons();
            postInvalidate();
            // Clearing pending posts before reposting keeps one tick queued if startAnimation was
            // called again mid-run.
            handler.removeCallbacks(this);
            handler.postDelayed(this, 20);
            elapsed = elapsed + 20;
        }
    }

}
