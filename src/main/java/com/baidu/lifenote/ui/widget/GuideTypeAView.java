/*
 * Full-screen guide animation that slowly enlarges a background image, darkens it, fades a framed
 * picture in while sliding it upward, and then reports once to a listener. setViewPara must run
 * before setState or any drawing, because it loads both bitmaps and sets the frame positions.
 * setState(1) starts a 20 ms Handler tick. Each run() call advances elapsed by 20 and recomputes
 * zoomRect, overlayColor, frameRect and the fadePaint alpha, which onDraw then reads. setState(0)
 * resets the frame and its alpha, and the loop stops at its next tick because run() only acts in
 * state 1.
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

import com.baidu.lifenote.common.AppInfoUtil;

public class GuideTypeAView extends View implements Runnable {

    public static final String TAG = GuideTypeAView.class.getSimpleName();

    private Bitmap bgBitmap;
    private Bitmap frameBitmap;
    private Paint bgPaint;
    private Paint fadePaint;
    private Rect screenRect = null;
    private RectF zoomRect = null;
    private Rect frameRect = null;
    /**
     * Frame's top-left corner before and after the slide. Both points share the same x, which
     * centres the frame horizontally, so only y changes.
     */
    private int[] startPos;
    private int[] endPos;

    private Handler handler;
    private int screenWidth;
    private int screenHeight;
    private int state; // 0:图片静止，1：动画开启

    /**
     * Milliseconds of animation played so far, advanced by 20 each tick. The zoom, overlay and
     * frame stages are all chosen from this value.
     */
    private int elapsed = 0;

    private int overlayColor;

    /**
     * Value passed back unchanged to onStayFull when the run ends.
     */
    private int stayFullId;
    private OnStayFullListener listener = null;

    public GuideTypeAView(Context context) {
        this(context, null);
    }

    public GuideTypeAView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GuideTypeAView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setonStayFullListener(OnStayFullListener onStayFullListener) {
        listener = onStayFullListener;
    }

    private void init() {
        bgPaint = new Paint();
        fadePaint = new Paint();
        state = 0;
        handler = new Handler();
        screenWidth = AppInfoUtil.getDisplayWidth(getContext());
        screenHeight = AppInfoUtil.getDisplayHeight(getContext());
        screenRect = new Rect(0, 0, screenWidth, screenHeight);
        zoomRect = new RectF(0, 0, screenWidth, screenHeight);
        elapsed = 0;
    }

    /**
     * 设置View属性
     *
     * @param bgResId       背景图片id
     * @param frameResId    手机所在框框图片
     * @param showFullState 开启停留展示状态
     */
    public void setViewPara(int bgResId, int frameResId, int showFullState) {
        bgBitmap = BitmapFactory.decodeResource(getContext().getResources(), bgResId);
        frameBitmap = BitmapFactory.decodeResource(getContext().getResources(), frameResId);
        startPos = new int[2];
        endPos = new int[2];
        stayFullId = showFullState;
        // The frame starts a quarter of the way down the screen and ends a sixth of the way down.
        // On a 1200 px tall screen it slides from y=300 to y=200.
        startPos[0] = (screenWidth - frameBitmap.getWidth()) / 2;
        startPos[1] = screenHeight / 4;
        endPos[0] = (screenWidth - frameBitmap.getWidth()) / 2;
        endPos[1] = screenHeight / 6;
        frameRect = new Rect(startPos[0], startPos[1],
                startPos[0] + frameBitmap.getWidth(), startPos[1] + frameBitmap.getHeight());
        // The frame stays invisible until updateFrame starts its fade at 500 ms.
        fadePaint.setAlpha(0);
    }

    /**
     * 设置View静止或者开启动画状态
     */
    public void setState(int s) {
        state = s;
        if (state == 0) {
            elapsed = 0;
            frameRect = new Rect(startPos[0], startPos[1],
                    startPos[0] + frameBitmap.getWidth(), startPos[1] + frameBitmap.getHeight());
            fadePaint.setAlpha(0);
            postInvalidate();
        } else if (state == 1) {
            elapsed = 0;
            // Schedules the first tick after 20 ms, and run() then reposts itself. Calling this
            // again while running queues a second post, but run() clears pending posts before
            // reposting, so only one tick stays queued.
            handler.postDelayed(this, 20);
        }
    }

    private void updateZoom() {
        float ratio;
        // The overlay darkens from alpha 0 to 128 over the first 3500 ms and then keeps its last
        // value. At 1750 ms the ratio is 0.5, giving alpha 64.
        if (elapsed <= 3500) {
            ratio = ((float) elapsed) / (float) (3500);
            overlayColor = Color.argb((int) (128 * ratio), 0, 0, 0);
        }
        // Over 6000 ms the destination rect spreads outward by up to a tenth of the display size.
        // On a 1080 px wide display at 3000 ms, uX is 54, so left becomes -54 and right becomes
        // 1188.
        if (elapsed <= 6000) {
            ratio = ((float) elapsed) / (float) (6000);
            int uX = (int) (ratio * ((float) AppInfoUtil.getDisplayWidth(getContext()) / 10));
            int uY = (int) (ratio * ((float) AppInfoUtil.getDisplayHeight(getContext()) / 10));
            zoomRect.left = 0 - uX;
            zoomRect.right = uX * 2 + AppInfoUtil.getDisplayWidth(getContext());
            zoomRect.top = 0 - uY;
            zoomRect.bottom = uY * 2 + AppInfoUtil.getDisplayHeight(getContext());
        }
    }

    private void updateFrame() {
        float ratio;
        // The fade and slide run from 500 to 1100 ms. Ticks land on multiples of 20, so 1100 is
        // hit exactly and the frame ends at alpha 255 on endPos, then stays there. In the 1200 px
        // example at 800 ms, the ratio of 0.5 moves top from 300 to 250.
        if ((elapsed >= 500) && (elapsed <= 1100)) {
            ratio = ((float) (elapsed - 500)) / (float) (600);
            fadePaint.setAlpha((int) ((float) 255 * ratio));
            float moveX = (float) (startPos[0] - endPos[0]) * ratio;
            float moveY = (float) (startPos[1] - endPos[1]) * ratio;
            frameRect.top = startPos[1] - (int) moveY;
            frameRect.bottom = frameRect.top + frameBitmap.getHeight();
            frameRect.left = startPos[0] - (int) moveX;
            frameRect.right = frameRect.left + frameBitmap.getWidth();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (state == 0) {
            // screenRect is the source region, so only the bitmap's top-left screen-sized area is
            // drawn, stretched into zoomRect.
            canvas.drawBitmap(bgBitmap, screenRect, zoomRect, bgPaint);
        } else if (state == 1) {
            canvas.drawBitmap(bgBitmap, screenRect, zoomRect, bgPaint);
            // The overlay is drawn between the background and the frame, so only the background is
            // darkened.
            canvas.drawColor(overlayColor);
            canvas.drawBitmap(frameBitmap, null, frameRect, fadePaint);
        }
    }

    @Override
    public void run() {
        if (state == 1) {
            // Ticks for elapsed 0 through 6000 keep animating. The tick after that calls the
            // listener once and does not repost, which ends the loop.
            if (elapsed <= 6000) {

                updateZoom();
                updateFrame();
                postInvalidate();
                // Clearing pending posts before reposting keeps a single tick queued, even if the
                // loop was started more than once.
                handler.removeCallbacks(this);
                handler.postDelayed(this, 20);
                elapsed = elapsed + 20;
            } else {
                if (listener != null) {
                    listener.onStayFull(stayFullId);
                }
            }
        }
    }

    /**
     * Told once the run has ended, with the id given to setViewPara.
     */
    public interface OnStayFullListener {
        void onStayFull(int id);
    }
}
