/*
 * Draws an expanding, fading ring centred in the view and repeats it a set number of times.
 * Nothing is drawn until showHint resets the frame and loop counters. Each onDraw then draws one
 * frame and schedules the next one 30 ms later, until the loop count reaches maxLoopCount.
 */
package com.baidu.lifenote.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.baidu.lifenote.R;
import com.baidu.lifenote.common.AppInfoUtil;

/**
 * 启动页的扩散动画效果
 */
public class SplashHintView extends View {
    
    private Paint paint;
    
    /**
     * 当前动画帧
     */
    private int animFrame;
    
    private int maxLoopCount = 3;
    
    private int loopCount;
    
    private int viewWidth;
    
    private int viewHeight;
    
    private float maxRadius;

    public SplashHintView(Context context) {
        this(context, null);
    }

    public SplashHintView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SplashHintView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = new Paint();
        if (getResources() != null) {
            paint.setColor(getResources().getColor(R.color.hint_color));
        }
        paint.setStrokeWidth(AppInfoUtil.dipToPx(context, 3));
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        // Starting at frame 20 with loopCount at the maximum keeps the first draws idle.
        animFrame = 20;
        loopCount = maxLoopCount;
    }
    
    public void showHint() {
        animFrame = 0;
        // Starting loopCount at 1 gives exactly maxLoopCount rings: with the default 3, onDraw
        // restarts the frame after the first and second ring and stops after the third.
        loopCount = 1;
        this.postInvalidate();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = this.getMeasuredWidth();
        viewHeight = this.getMeasuredHeight();
        // Half the shorter side, computed in integers before widening to float, so the ring stays
        // inside the view.
        maxRadius = Math.min(viewWidth, viewHeight) / 2;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The post-increment draws frames 1 to 20 for each ring, so the radius grows in twentieths
        // of maxRadius while alpha falls from 242 to 0.
        if (animFrame++ < 20) {
            float radius = maxRadius * animFrame / 20f;
            paint.setAlpha((20 - animFrame) * 255 / 20);
            canvas.drawCircle(viewWidth / 2, viewHeight / 2, radius, paint);
            postInvalidateDelayed(30);
        } else {
            if (loopCount++ < maxLoopCount) {
                animFrame = 0;
                postInvalidateDelayed(30);
            }
        }
    }

    public void setMaxLoopCount(int maxLoopCount) {
        this.maxLoopCount = maxLoopCount;
    }
    
}
