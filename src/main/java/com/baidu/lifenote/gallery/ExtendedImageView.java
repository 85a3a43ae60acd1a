/*
 * Shows an image and, when it came from a bitmap and a JSON crop spec is set, switches to matrix
 * scaling so the chosen part of the image covers the view. setImageBitmap raises a flag around its
 * super call so setImageDrawable can record whether the new drawable came from a bitmap. setParams
 * and setImageDrawable both then run applyCrop, which first restores the caller's scale type. A
 * crop tried before measurement is put off and retried from onMeasure.
 */
package com.baidu.lifenote.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.baidu.lifenote.common.Config;

import org.json.JSONObject;

/**
 * 支持自定义模式显示的 ImageView
 */
public class ExtendedImageView extends ImageView {
    /**
     * True only while the setImageBitmap super call runs; setImageDrawable, reached from it,
     * copies this into fromBitmap, so drawables set any other way are never cropped.
     */
    private boolean settingBitmap;
    private String params;
    private boolean fromBitmap;
    /**
     * Scale type last requested by the caller; the crop path switches to MATRIX through
     * super.setScaleType, which leaves this field unchanged so applyCrop can restore it.
     */
    private ScaleType scaleType;
    /**
     * Set when a crop is tried with a zero measured size; onMeasure clears it and retries once
     * both sizes are positive.
     */
    private boolean pendingCrop;

    public ExtendedImageView(Context context) {
        super(context);
        initScaleType();
    }

    public ExtendedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScaleType();
    }

    public ExtendedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScaleType();
    }

    private void initScaleType() {
        scaleType = getScaleType();
    }

    public void setParams(String params) {
        this.params = params;
        applyCrop();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        settingBitmap = true;
        super.setImageBitmap(bitmap);
        settingBitmap = false;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (settingBitmap) {
            fromBitmap = true;
        } else {
            fromBitmap = false;
        }
        applyCrop();
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
        super.setScaleType(scaleType);
    }

    private void applyCrop() {
        if (scaleType != null) {
            super.setScaleType(scaleType);
        }
        if (!fromBitmap) {
            setImageMatrix(null);
            return;
        }

        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }

        if (TextUtils.isEmpty(params)) {
            setImageMatrix(null);
        } else {

            super.setScaleType(ScaleType.MATRIX);
            int imageWidth = drawable.getIntrinsicWidth();
            int imageHeight = drawable.getIntrinsicHeight();
            int frameWidth = getMeasuredWidth();
            int frameHeight = getMeasuredHeight();

            // 尚未布局，等测量完成后再处理
            if (frameWidth == 0 || frameHeight == 0) {
                pendingCrop = true;
                return;
            }

            // Padding is taken out so the crop fills only the content area.
            frameWidth = frameWidth - getPaddingLeft() - getPaddingRight();
            frameHeight = frameHeight - getPaddingTop() - getPaddingBottom();

            try {
                JSONObject json = new JSONObject(params);
                float cropWidthRate = Float.parseFloat(json.getString("cropWidthRate"));
                float cropHeightRate = Float.parseFloat(json.getString("cropHeightRate"));
                float cropLeftRate = Float.parseFloat(json.getString("cropLeftRate"));
                float cropTopRate = Float.parseFloat(json.getString("cropTopRate"));

                float scaledWidth = cropWidthRate * imageWidth;
                float scaledHeight = cropHeightRate * imageHeight;

                float scale;
                // Picks the larger of frameWidth/scaledWidth and frameHeight/scaledHeight so the
                // crop region covers the frame: a 1000x800 image with both size rates 0.5
                // (500x400) in a 250x100 frame fails the test (50000 > 100000), so scale is 0.5,
                // giving 250x200, which spills over vertically instead of leaving a gap.
                if (frameHeight * scaledWidth > frameWidth * scaledHeight) {
                    scale = frameHeight / scaledHeight;
                } else {
                    scale = frameWidth / scaledWidth;
                }
                // Shifts the scaled image so the point at the left and top rates lands on the view
                // origin; with the numbers above and cropLeftRate 0.2, dx is -1000 * 0.5 * 0.2 =
                // -100.
                float dx = -imageWidth * scale * cropLeftRate;
                float dy = -imageHeight * scale * cropTopRate;
                Matrix matrix = new Matrix();
                matrix.setScale(scale, scale);
                matrix.postTranslate((int) (dx + 0.5F), (int) (dy + 0.5F));
                setImageMatrix(matrix);
            } catch (Exception e) {
                if (Config.enabled) {
                    e.printStackTrace();
                }
            }
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (pendingCrop && getMeasuredWidth() > 0 && getMeasuredHeight() > 0) {
            pendingCrop = false;
            applyCrop();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

}
