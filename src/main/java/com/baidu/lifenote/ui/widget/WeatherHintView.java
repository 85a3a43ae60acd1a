/*
 * Draws an expanding, fading ring centred in the view as a hint animation. showHint resets the
 * frame counter, and each onDraw call advances one frame and schedules the next redraw 30 ms later
 * until the cycles run out. onMeasure must have run first so that the centre and radius are known.
 */
package com.baidu.lifenote.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.baidu.lifenote.R;
import com.baidu.lifenote.common.AppInfoUtil;

public class WeatherHintView extends View {

    private int viewWidth; // 本视图的宽

    private int viewHeight; // 本视图的高

    private int animationStep; // 当前动画帧序号，共20帧

    private Paint paint; // 画笔

    private float radius; // 波纹的最大半径

    private int repeatCount; // 动画已执行的次数

    public WeatherHintView(Context context) {
        this(context, null);
    }

    public WeatherHintView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WeatherHintView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = new Paint();

        if (getResources() != null) {
            paint.setColor(getResources().getColor(R.color.hint_color));
        }
        paint.setStrokeWidth(AppInfoUtil.dipToPx(context, 3));//线条宽度：3dp
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);

        // Both counters start at their end values, so onDraw draws and schedules nothing until
        // showHint is called.
        animationStep = 20; // 初始状态不播放动画
        repeatCount = 3; // 直到调用showHint才开始显示
    }

    /**
     * 开始播放波纹提示动画
     */
    public void showHint() {
        animationStep = 0;
        // Starting at 1 gives three cycles: the else branch in onDraw restarts while repeatCount
        // is 1 or 2, and stops once it has reached 3.
        repeatCount = 1;
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        // The division is done in integers before the float store, so min(101, 200) / 2 gives 50,
        // not 50.5.
        radius = Math.min(viewWidth, viewHeight) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The post-increment means frames draw with step 1 to 20. At step 10 the ring is half the
        // radius with alpha 10 * 255 / 20 = 127; at step 20 it reaches full radius with alpha 0.
        if (animationStep++ < 20) {
            float weatherHintViewSize = radius / 1f * animationStep / 20;
            paint.setAlpha((20 - animationStep) * 255 / 20);
            canvas.drawCircle(viewWidth / 2, viewHeight / 2,
                    weatherHintViewSize, paint);
            // 每30毫秒重绘一次
            postInvalidateDelayed(30);
        } else {
            if (repeatCount++ < 3) {
                animationStep = 0;
                postInvalidateDelayed(30);
            }
        }
    }

}
