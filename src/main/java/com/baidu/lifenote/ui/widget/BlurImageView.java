/*
 * Cross-fades the view from its previous bitmap to a newly set one. setImageBitmap keeps a weak
 * reference to the outgoing bitmap and records the start time. onDraw turns the elapsed time into
 * a progress value from 0 to 1. It draws the old bitmap with falling alpha under previousMatrix
 * and the current one with rising alpha under currentMatrix, and keeps posting redraws until
 * progress reaches 1, then drops the old reference. setScaleMatrix shifts the current matrix into
 * previousMatrix, so one call per new image keeps each matrix paired with its bitmap.
 */
package com.baidu.lifenote.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class BlurImageView extends ImageView implements Runnable {
    
    private Interpolator interpolator = new LinearInterpolator();
    
    private long animationDuration = 300;
    
    private long animationStartTime = 0;
    
    /**
     * Weakly held so the outgoing bitmap can still be collected; a cleared or recycled bitmap is
     * skipped when drawing.
     */
    private WeakReference fadingBitmapRef;
    
    private Paint paint;
    
    private Matrix currentMatrix;
    
    private Matrix previousMatrix;
    
    public BlurImageView(Context context) {
        this(context, null);
    }
    
    public BlurImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public BlurImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    private void init(Context context) {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
    
        currentMatrix = new Matrix();
        previousMatrix = new Matrix();
    }
    
    public void setScaleMatrix(Matrix matrix) {
        // Matrix.set copies values, so later changes to the caller's matrix do not affect drawing.
        previousMatrix.set(currentMatrix);
        currentMatrix.set(matrix);
    }

    public void setInterpolator(Interpolator interpolator) {
        if (interpolator != null) {
            this.interpolator = interpolator;
        } else {
            // A null argument resets to linear so onDraw never dereferences a null interpolator.
            this.interpolator = new LinearInterpolator();
        }
    }
    
    @Override
    public void setImageBitmap(Bitmap bm) {
        Bitmap currBitmap = getDrawableBitmap();
        if (currBitmap != null && !currBitmap.isRecycled()) {
            // Taken before super replaces the drawable, so the bitmap being replaced becomes the
            // fading one.
            fadingBitmapRef = new WeakReference(currBitmap);
        }
        // With a null bitmap the start time is not reset, so the old bitmap fades only within
        // whatever remains of the previous animation window, or not at all if that window has
        // passed.
        if (bm != null) {
            // 设置动画开始时间为本次调用时间
            animationStartTime = AnimationUtils.currentAnimationTimeMillis(); 
        }
        super.setImageBitmap(bm);
    }
    
    public void setAnimationDuration(int animationDuration) {
        this.animationDuration = animationDuration;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        // Only these two bitmaps are drawn and super.onDraw is not called, so the two matrices
        // take the place of the drawable's own scaling.
        long currTime = AnimationUtils.currentAnimationTimeMillis();
        
        // 计算当前动画进度
        float rate = animationDuration > 0
                ? ((float) (currTime - animationStartTime) / animationDuration)
                : 1.0f;
        // Example: duration 300 and 150 ms elapsed give 0.5, and with the linear interpolator both
        // alphas become (int)(0.5 * 255) = 127. A non-positive duration jumps straight to 1, and a
        // start time of 0 also clamps to 1.
        rate = Math.max(0.0f, Math.min(rate, 1.0f));
        
        // 将上一张图片逐步变淡
        if (fadingBitmapRef != null) {
            Bitmap fadingBitmap = (Bitmap) fadingBitmapRef.get();
            if (fadingBitmap != null && !fadingBitmap.isRecycled()) {
                canvas.save();
                paint.setAlpha((int) (interpolator.getInterpolation(1.0f - rate) * 0xff));
                canvas.concat(previousMatrix);
                canvas.drawBitmap(fadingBitmap, 0, 0, paint);
                canvas.restore();
            }
        }
        
        // 将当前图片逐步显示
        Bitmap currBitmap = getDrawableBitmap();
        if (currBitmap != null && !currBitmap.isRecycled()) {
            canvas.save();
            paint.setAlpha((int) (interpolator.getInterpolation(rate) * 0xff));
            canvas.concat(currentMatrix);
            canvas.drawBitmap(currBitmap, 0, 0, paint);
            canvas.restore();
        }
        
        if (rate < 1.0f) {
            // Redraws about every 15 ms until the fade completes.
            postInvalidateDelayed(15);
        } else if (fadingBitmapRef != null) {
            // Once the fade is complete the old bitmap is released so it is not drawn again.
            fadingBitmapRef.clear();
            fadingBitmapRef = null;
        }
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        
        if (fadingBitmapRef != null) {
            // Dropping the reference on detach ends any pending fade.
            fadingBitmapRef.clear();
            fadingBitmapRef = null;
        }
    }
    
    private Bitmap getDrawableBitmap() {
        // The cast requires the drawable to be a BitmapDrawable; no drawable yields null.
        BitmapDrawable drawable = (BitmapDrawable) getDrawable();
        if (drawable != null) {
            return drawable.getBitmap();
        } else {
            return null;
        }
    }

    @Override
    public void run() {
        
    }
    
}
