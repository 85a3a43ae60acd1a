/*
 * Plays a short frame animation that reveals a tag bitmap, then shows that bitmap scaled to the
 * frame size. When animated, setAnimated starts a Handler loop in run that invalidates the view
 * every 150 ms while the animating flag is set. Each draw call then advances animationStep: steps
 * 0 to 2 only swap frame images, steps 3 to 5 also draw the bitmap at growing widths, and step 6
 * stops the loop and notifies the AnimatedEndListener. The current frame also sets the measured
 * size.
 */
package com.baidu.lifenote.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.baidu.lifenote.R;
import com.baidu.lifenote.common.ImageUtil;

public class TagImageView extends ImageView implements Runnable {

    private boolean animating = false;

    private Bitmap sourceBitmap;

    private Bitmap scaledBitmap;

    private Bitmap frameBitmap;

    private int baseWidth;

    private int baseHeight;

    private AnimatedEndListener animatedEndListener;

    private int animationStep = 0;

    private Handler handler;

    /**
     * Only this constructor preloads the first frame, so only views built with it get the
     * frame-sized measurement and the frame size used when drawing without animation.
     */
    public TagImageView(Context context) {
        super(context);
        frameBitmap = BitmapFactory.decodeResource(getContext().getResources(),
            R.drawable.tag_rev_1);
    }

    public TagImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TagImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 动画结束的回调
     * 
     * @param l
     */
    public void setOnAnimatedEndListner(AnimatedEndListener l) {
        this.animatedEndListener = l;
    }

    /**
     * 设置标签图片
     * 
     * @param bitmap
     * @param animated
     */
    public void setAnimated(Bitmap bitmap, boolean animated) {
        // A null bitmap is ignored and leaves the previous state untouched. The Handler binds to
        // the calling thread's Looper, so this must be called on a thread that has one, normally
        // the UI thread.
        if (null != bitmap) {
            animating = animated;
            if (animated) {
                sourceBitmap = bitmap;
                handler = new Handler();
                handler.postDelayed(this, 150);
            } else {
                sourceBitmap = bitmap;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Until a frame is loaded the size from the measure specs stands; afterwards the view is
        // exactly the current frame's pixel size.
        if (null != frameBitmap) {
            setMeasuredDimension(frameBitmap.getWidth(), frameBitmap.getHeight());
        }
    }

    /**
     * 准备动画帧
     */
    private void prepareFrame() {
        // baseWidth and baseHeight come from frame 1 at step 0 and are reused later. Steps 3 to 5
        // scale the source to 20, 40 and 70 percent of that width at full height, and steps 4 and
        // 5 recycle the previous scaled copy, so step 3 must run before them.
        switch (animationStep) {
        case 0:
            frameBitmap = BitmapFactory.decodeResource(getContext().getResources(),
                R.drawable.tag_rev_1);
            baseWidth = frameBitmap.getWidth();
            baseHeight = frameBitmap.getHeight();
            break;
        case 1:
            frameBitmap = BitmapFactory.decodeResource(getContext().getResources(),
                R.drawable.tag_rev_2);
            break;
        case 2:
            frameBitmap = BitmapFactory.decodeResource(getContext().getResources(),
                R.drawable.tag_rev_3);
            break;
        case 3:
            frameBitmap = BitmapFactory.decodeResource(getContext().getResources(),
                R.drawable.tag_rev_4);
            scaledBitmap = ImageUtil.scaleBitmap(sourceBitmap, (int) (baseWidth * 0.2F),
                baseHeight);
            break;
        case 4:
            frameBitmap = BitmapFactory.decodeResource(getContext().getResources(),
                R.drawable.tag_rev_5);
            scaledBitmap.recycle();
            scaledBitmap = ImageUtil.scaleBitmap(sourceBitmap, (int) (baseWidth * 0.4F),
                baseHeight);
            break;
        case 5:
            frameBitmap = BitmapFactory.decodeResource(getContext().getResources(),
                R.drawable.tag_rev_6);
            scaledBitmap.recycle();
            scaledBitmap = ImageUtil.scaleBitmap(sourceBitmap, (int) (baseWidth * 0.7F),
                baseHeight);
            break;
        default:
            break;
        }
        System.gc();
    }

    @Override
    public final void draw(Canvas canvas) {
        if (animating) {
            if (animationStep != 0) {
                // The frame drawn here was loaded by the previous draw call, because prepareFrame
                // runs after it; at step 0 nothing for this run has been prepared yet.
                canvas.drawBitmap(frameBitmap, 0f, 0f, null);
            }
            prepareFrame();

            if (animationStep < 3) {
                animationStep++;
            } else if (animationStep < 6) {
                // Centers the scaled bitmap horizontally: a 100 px frame with a 20 px scaled image
                // gives left = 80 >> 1 = 40.
                float left = (frameBitmap.getWidth() - scaledBitmap.getWidth()) >> 1;
                canvas.drawBitmap(scaledBitmap, left, 0f, null);
                animationStep++;
            } else {
                // Reached on the draw after step 5; invalidate asks for one more pass, which takes
                // the non-animated branch now that animating is false.
                animationStep = 0;
                animating = false;
                frameBitmap.recycle();
                canvas.drawBitmap(scaledBitmap, 0f, 0f, null);
                invalidate();
                if (null != animatedEndListener) {
                    animatedEndListener.onAnimatedEnd();
                }
            }
        } else if (sourceBitmap != null) {
            scaledBitmap = ImageUtil.scaleBitmap(sourceBitmap, frameBitmap.getWidth(),
                frameBitmap.getHeight());
            canvas.drawBitmap(scaledBitmap, 0f, 0f, null);
        }
    }

    @Override
    public void run() {
        if (animating) {
            invalidate();
            handler.removeCallbacks(this);
            handler.postDelayed(this, 150);
        }
    }
}
