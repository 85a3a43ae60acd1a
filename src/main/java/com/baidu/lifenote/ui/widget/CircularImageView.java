/*
 * Draws the view's bitmap as a disc inside a solid ring of the border color. onMeasure fixes the
 * view size and subtracts the border on both sides to get the content size. onDraw takes the
 * bitmap from the current BitmapDrawable and, if a background color is set, composes it centered
 * and scaled onto that color. It then stretches the result to the view size as a shader and paints
 * the border circle, then the image circle on top. The background and scale setters only change
 * state read by the next draw, while the border setters also invalidate.
 */
package com.baidu.lifenote.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.baidu.lifenote.R;
import com.baidu.lifenote.common.AppInfoUtil;
import com.baidu.lifenote.common.ImageUtil;

/**
 * 用于显示圆形图片
 */
public class CircularImageView extends ImageView {
    
    private Paint bitmapPaint;
    private Paint borderPaint;
    
    /**
     * Last bitmap seen; it is kept when the drawable becomes null, because updateBitmap only
     * overwrites it from a non-null drawable.
     */
    private Bitmap bitmap;
    
    // 边界宽度
    private int borderWidth;
    private int contentWidth;
    private int contentHeight;
    
    /**
     * Zero disables background composition; any nonzero value enables it in onDraw.
     */
    private int backgroundColor = 0;
    /**
     * Percentage of the bitmap's size, applied only when a background color is set.
     */
    private int scaleRate = 100;
    
    // 边界颜色
    private int borderColor;

    public CircularImageView(Context context) {
        this(context, null);
    }
    
    public CircularImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public CircularImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }
    
    @SuppressLint("NewApi")
    private void init(Context context, AttributeSet attrs) {
        if (AppInfoUtil.isHoneycombOrLater()) {
            // Requests no off-screen layer on API levels where setLayerType exists.
            setLayerType(View.LAYER_TYPE_NONE, null);
        }
        
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircularImageView);
        // Both attributes default to 0 when absent, giving no border and a transparent border
        // color.
        borderWidth = (int) a.getDimension(0, 0);
        borderColor = a.getColor(1, 0);
        a.recycle();
        
        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        
        borderPaint = new Paint(); 
        // borderPaint is created first because setBorderColor only colors a non-null paint.
        setBorderColor(borderColor);
        borderPaint.setAntiAlias(true);
    }
    
    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
        this.invalidate();
    }
    
    public void setBorderColor(int borderColor) {
        if (borderPaint != null) {
            borderPaint.setColor(borderColor);
        }
        
        this.invalidate();
    }
    
    @Override
    public void setBackgroundColor(int color) {
        // Not passed to super, so the view's own background is unchanged; the color is used only
        // when composing the bitmap, and no redraw is requested.
        backgroundColor = color;
    }
    
    public void setScaleRate(int rate) {
        scaleRate = rate;
    }
    
    @Override
    public void setAlpha(int alpha) {
        super.setAlpha(alpha);
        // The paints also take the alpha because onDraw draws through them rather than through
        // ImageView.
        bitmapPaint.setAlpha(alpha);
        borderPaint.setAlpha(alpha);
    }
    
    private void updateBitmap() {
        BitmapDrawable drawable = (BitmapDrawable) getDrawable();
        if (drawable != null) {
            // The cast above requires the drawable to be a BitmapDrawable.
            bitmap = drawable.getBitmap();
        }
    }
    
    @SuppressLint("DrawAllocation")
    @Override
    public void onDraw(Canvas canvas) {
        updateBitmap();
        // Nothing is drawn before measurement or while no bitmap has been seen.
        if (bitmap == null || getMeasuredWidth() <= 0 || getMeasuredHeight() <= 0) {
            return;
        }

        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();
        
        Bitmap bmp = bitmap;
        if (backgroundColor != 0) {
            // A view-sized bitmap is allocated on every draw while a background color is set.
            bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas bitmapCanvas = new Canvas(bmp);
            Matrix matrix = new Matrix();
            
            if (scaleRate != 100) {
                int w = bitmap.getWidth() * scaleRate / 100;
                int h = bitmap.getHeight() * scaleRate / 100;
                bitmap = ImageUtil.scaleBitmap(bitmap, w, h);
            }
            // Example: view 200x200 and bitmap 100x80 at scaleRate 50 become 50x40, giving offsets
            // (200-50)*0.5+0.5 = 75.5 → 75 and (200-40)*0.5+0.5 = 80.5 → 80, which centers it.
            int offsetX = (int) ((width - bitmap.getWidth()) * 0.5f + 0.5f);
            int offsetY = (int) ((height - bitmap.getHeight()) * 0.5f + 0.5f);
            matrix.setTranslate(offsetX, offsetY);
            
            bitmapCanvas.drawColor(backgroundColor);
            bitmapCanvas.drawBitmap(bitmap, matrix, bitmapPaint);
        }
        
        // 将图片缩放到控件大小后作为着色器
        Shader shader = new BitmapShader(
                Bitmap.createScaledBitmap(bmp, width, height, false),
                Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // The shader is anchored at the view's origin, so the scaled bitmap lines up with the view
        // bounds and the circles reveal only the disc.
        bitmapPaint.setShader(shader);
        
        // Only the content width sets the radius. Example: width 100 and border 4 give content 92
        // and radius 46, both circles centered at (50, 50), a ring of radius 50 and an image of
        // radius 46, leaving a 4-pixel ring.
        final int radius = contentWidth >> 1;
        canvas.drawCircle(borderWidth + radius, borderWidth + radius,
                borderWidth + radius, borderPaint);
        canvas.drawCircle(borderWidth + radius, borderWidth + radius,
                radius, bitmapPaint);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = measureWidth(widthMeasureSpec);
        int height = measureHeight(heightMeasureSpec);
        // The content size feeds the radius in onDraw and the fallback size in measureWidth and
        // measureHeight.
        contentWidth = width - borderWidth * 2;
        contentHeight = height - borderWidth * 2;

        setMeasuredDimension(width, height);
    }
    
    private int measureWidth(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        int result = 0;
        if (specMode == MeasureSpec.EXACTLY) { // 确切值
            result = specSize;
        } else { // 其他模式
            // Without an exact size, the last content size plus the border is reused; the content
            // size is 0 before any measurement.
            result = contentWidth + borderWidth * 2;
        }

        return result;
    }
    
    private int measureHeight(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        int result = 0;
        if (specMode == MeasureSpec.EXACTLY) { // 确切值
            result = specSize;
        } else { // 其他模式
            // Same fallback as the width: the last content height plus both borders.
            result = contentHeight + borderWidth * 2;
        }

        return result;
    }
    
}
