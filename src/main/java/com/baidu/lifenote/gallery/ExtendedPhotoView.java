/*
 * Extends the PhotoView zoom view with rotation and a fixed crop frame, and handles the base
 * class's callbacks through the listener it registers on itself. When onUpdateBaseMatrix runs with
 * a usable base matrix, it applies the stored rotation and builds the frame. It sizes the frame
 * from the saved aspect, centres it and shifts the image to the saved offset. It then resets the
 * zoom limits so the smallest zoom still covers the frame. Drag, zoom-end and touch-up hooks pull
 * the image back over the frame. getParams turns the frame's place on the image back into the four
 * rate keys that applyCropSize and applyCropOffset read. The frame is built only on a base-matrix
 * update after setCropEnable, and never rebuilt.
 */
package com.baidu.lifenote.gallery;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.lifenote.R;
import com.baidu.lifenote.common.AppInfoUtil;
import com.baidu.lifenote.common.Config;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoView;

/**
 * 基于PhotoView，用于支持旋转、裁剪功能
 */
public class ExtendedPhotoView extends PhotoView implements uk.co.senab.photoview.OnExtendPhotoViewListener {

    /**
     * Cleared after the first forced minimum zoom, so a plain image (no params, unrotated) is
     * snapped to minimum zoom only once.
     */
    private boolean needsInitialScale = true;
    private int rotateDegree;
    private String params;

    /**
     * 裁剪相关
     */
    private boolean cropEnabled;
    private Rect cropStrokeRect;
    private Paint cropPaint;
    private TextPaint hintPaint;
    private String hintText;
    private float hintX;
    private float hintY;
    /**
     * Frame in view coordinates; while it is null there is no clamping, no overlay drawing and the
     * no-frame branch of updateScaleLimits runs.
     */
    private Rect cropRect;
    private int cropWidth;
    private int cropHeight;
    // 平移冲突
    private boolean trans = false;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public ExtendedPhotoView(Context context, String params, int rotateDegree) {
        super(context);
        this.params = params;
        this.rotateDegree = rotateDegree;

        this.initListener();

        if (AppInfoUtil.isHoneycombOrLater()) {
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    private void initListener() {
        this.setOnExtendPhotoViewListener(this);
    }

    public void setCropEnable() {
        setCropEnable(0, 0);
    }

    public void setCropEnable(int cropWidth, int cropHeight) {
        cropEnabled = true;
        // A zero in either size means a square frame of the shorter screen side less 27dp, e.g.
        // 1080x1920 at density 3 gives 1080 - 81 = 999.
        if (cropWidth == 0 || cropHeight == 0) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int frameWidth = dm.widthPixels;
            int frameHeight = dm.heightPixels;
            this.cropWidth = frameWidth < frameHeight ? frameWidth : frameHeight;
            this.cropWidth = this.cropHeight = (int) (this.cropWidth - 27 * dm.density);
        } else {
            this.cropWidth = cropWidth;
            this.cropHeight = cropHeight;
        }
        if (cropPaint == null) {
            cropPaint = new Paint();
            cropPaint.setStrokeWidth(4);
            cropPaint.setStyle(Paint.Style.STROKE);
            cropPaint.setAntiAlias(true);
            cropPaint.setColor(0xB3FFFFFF);
            cropStrokeRect = new Rect();
        }

        hintText = getResources().getString(R.string.gallery_crop_hint);
        if (hintPaint == null) {
            hintPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            hintPaint.setTextSize(12 * getResources().getDisplayMetrics().density);
            hintPaint.setColor(Color.WHITE);
        }
        // 防止左滑进入list
        setAllowParentInterceptOnEdge(false);
    }

    public void rotate(int deg) {
        super.setRotationBy(deg);
        // Keeps the total as a remainder of 360, so 270 then +90 gives 0; negative steps can leave
        // a negative value, which updateScaleLimits reads through Math.abs.
        this.rotateDegree = (rotateDegree + deg) % 360;
        updateScaleLimits();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (cropRect != null) {
            canvas.save();
            // Everything outside the frame is painted with the bar colour, then the outline and
            // the hint, placed by onUpdateBaseMatrix, are drawn on top.
            canvas.clipRect(cropRect, Region.Op.DIFFERENCE);
            canvas.drawColor(getResources().getColor(R.color.gallery_top_bar_bg));
            canvas.restore();
            cropStrokeRect.set(cropRect);
            canvas.drawRect(cropStrokeRect, cropPaint);
            canvas.drawText(hintText, hintX, hintY, hintPaint);
        }
    }

    @Override
    public void onUpdateBaseMatrix(Matrix baseMatrix) {
        float[] v = new float[9];
        baseMatrix.getValues(v);
        float scaleX = v[0];
        // A zero X scale makes the whole update return early, so rotation, frame layout and limits
        // wait for a later update.
        if (scaleX == 0) {
            return;
        }

        // Rotation comes first, then the frame (its helpers read the display rect), then limits,
        // whose frame branch needs cropRect already set.
        this.setRotationTo(rotateDegree);
        applyCropRect();

        // 更新图片的最大最小值
        this.updateScaleLimits();
        RectF r = getDisplayRect();
        // Snaps to minimum zoom when the image is smaller than the frame in either direction, or
        // once for a plain first display; with crop off both frame sizes are 0, so only the second
        // test can apply.
        if (r.width() < cropWidth || r.height() < cropHeight
                || (params == null && rotateDegree == 0 && needsInitialScale)) {
            postScale(getMinimumScale());
            this.needsInitialScale = false;
        }

        if (cropRect != null) {
            float w = hintPaint.measureText(hintText);
            hintX = (getWidth() - w) * 0.5F;
            hintY = cropRect.top - 20 * getResources().getDisplayMetrics().density;
        }
    }

    private void applyCropRect() {

        if (cropEnabled && this.cropRect == null) {
            this.applyCropSize();

            this.cropRect = new Rect();
            // Centres the frame in the measured view, e.g. a 1080 wide view and a 999 frame give
            // left (81 >> 1) = 40.
            int cropLeft = (getMeasuredWidth() - cropWidth) >> 1;
            int cropTop = (getMeasuredHeight() - cropHeight) >> 1;
            cropRect.set(cropLeft, cropTop, cropLeft + cropWidth, cropTop + cropHeight);

            applyCropOffset();
        }
    }

    private void updateScaleLimits() {
        // 获取图片的宽高
        Drawable d = getDrawable();
        // Needs a drawable to be set.
        int w = d.getIntrinsicWidth();
        int h = d.getIntrinsicHeight();

        if (cropRect == null) {
            // Without a frame the minimum zoom becomes 1, or w/h when turned by 90 or 270 degrees
            // (800x600 gives 1.333); max and medium keep their ratio to the minimum, and the
            // current zoom is moved to the new minimum.
            float baseScale = 1.0F;
            if (Math.abs(rotateDegree) % 180 == 90) {
                baseScale = baseScale * w / h;
            }

            // 更新图片的最大最小值
            this.setMaximumScale(getMaximumScale() * baseScale / getMinimumScale());
            this.setMediumScale(getMediumScale() * baseScale / getMinimumScale());
            this.setMinimumScale(baseScale);

            // 更新图片的当前缩放值
            this.postScale(baseScale / this.getScale());
        } else {
            // Maps the image bounds through the base matrix plus rotation to get its on-screen
            // size at zoom 1; e.g. 1080x810 against a 999 square gives 0.925 and 1.233, so 1.233.
            Matrix imageMatrix = new Matrix(this.getBaseMatrix());
            imageMatrix.postRotate(rotateDegree);
            RectF mBaseRect = new RectF();
            mBaseRect.set(0, 0, w, h);
            imageMatrix.mapRect(mBaseRect);
            float width = mBaseRect.width();
            float height = mBaseRect.height();
            // 取能覆盖裁剪框的较大缩放值
            float baseScaleX = 1.0F * cropWidth / width;
            float baseScaleY = 1.0F * cropHeight / height;
            float baseScale = baseScaleX;
            if (!(baseScaleX > baseScaleY)) {
                baseScale = baseScaleY;
            }

            // 更新图片的最大最小值
            this.setMaximumScale(getMaximumScale() * baseScale / getMinimumScale());
            this.setMediumScale(getMediumScale() * baseScale / getMinimumScale());
            this.setMinimumScale(baseScale);
        }

    }

    private void clampToCropBounds() {
        RectF r = getDisplayRect();

        // Computes the shift that closes a gap between an image edge and the frame; a top gap is
        // handled before a bottom one and left before right. The edge code is 0 for a left gap, 1
        // for a right gap and -1 for none; image left 50 against frame left 40 gives deltaX -10
        // and code 0.
        float deltaX = 0, deltaY = 0;

        // Check top-bottom
        if (r.top > cropRect.top) {
            deltaY = cropRect.top - r.top;
        } else if (r.bottom < cropRect.bottom) {
            deltaY = cropRect.bottom - r.bottom;
        }

        // Check left-right
        if (r.left > cropRect.left) {
            deltaX = cropRect.left - r.left;
            setScrollEdge(0);
        } else if (r.right < cropRect.right) {
            deltaX = cropRect.right - r.right;
            setScrollEdge(1);
        } else {
            setScrollEdge(-1);
        }

        getSuppMatrix().postTranslate(deltaX, deltaY);
    }

    @Override
    public boolean onCheckMatrixBounds() {
        return cropRect != null;
    }


    @Override
    public boolean onFling() {
        return true;
    }

    @Override
    public boolean onDrag() {
        boolean ret = false;
        if (cropRect != null) {
            clampToCropBounds();
            ret = true;
        }
        return ret;
    }

    @Override
    public boolean onAnimatedZoomEnd() {
        boolean ret = false;
        if (cropRect != null) {
            clampToCropBounds();
            ret = true;
        }
        return ret;
    }

    @Override
    public boolean onTouchDown(MotionEvent arg0) {
        return false;
    }

    @Override
    public boolean onTouchUp() {
        trans = true;
        // Every touch-up sets the flag; clamping runs only at or above minimum zoom.
        if (cropRect != null && getScale() >= getMinimumScale()) {
            clampToCropBounds();
            return true;
        }
        return false;
    }

    /**
     * Shrinks the default frame to the saved crop's aspect and scales the limits and the image by
     * the same factor, so the saved region is shown at exactly the new frame size; a parse failure
     * leaves the default frame.
     */
    private void applyCropSize() {

        if (TextUtils.isEmpty(params)) {
            return;
        }

        try {
            JSONObject json = new JSONObject(params);

            float cropWidthRate = Float.parseFloat(json.getString("cropWidthRate"));
            float cropHeightRate = Float.parseFloat(json.getString("cropHeightRate"));

            RectF displayRect = this.getDisplayRect();
            float scaledWidth = displayRect.width() * cropWidthRate;
            float scaledHeight = displayRect.height() * cropHeightRate;

            float baseScaleX = 1.0F * cropWidth / scaledWidth;
            float baseScaleY = 1.0F * cropHeight / scaledHeight;
            float baseScale = baseScaleX;
            if (!(baseScaleX < baseScaleY)) {
                baseScale = baseScaleY;
            }

            // Example: a 1000x500 display with rates of 0.5 gives 500x250. A 999 box gives 1.998
            // and 3.996, so 1.998 is used and the box becomes 999x499.
            cropWidth = (int) (scaledWidth * baseScale);
            cropHeight = (int) (scaledHeight * baseScale);

            this.setMinimumScale(this.getMinimumScale() * baseScale);
            this.setMediumScale(this.getMediumScale() * baseScale);
            this.setMaximumScale(this.getMaximumScale() * baseScale);
            // scale by base
            this.postScale(baseScale);

        } catch (Exception e) {
            if (Config.enabled) {
                e.printStackTrace();
            }
        }
    }

    private void applyCropOffset() {

        if (TextUtils.isEmpty(params)) {
            return;
        }

        try {
            JSONObject json = new JSONObject(params);

            float cropLeftRate = Float.parseFloat(json.getString("cropLeftRate"));
            float cropTopRate = Float.parseFloat(json.getString("cropTopRate"));

            RectF displayRect = this.getDisplayRect();
            // Moves the image so the point at the saved rates of the display rect lands on the
            // frame corner: display left 0, width 1998, rate 0.25 and frame left 40 give a shift
            // of 40 - 499.5 = -459.5.
            float dx = cropRect.left - cropLeftRate * displayRect.width();
            float dy = cropRect.top - cropTopRate * displayRect.height();

            this.postTranslate(dx - displayRect.left, dy - displayRect.top);
        } catch (Exception e) {
            if (Config.enabled) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Reverses applyCropOffset and applyCropSize, giving the frame's offset and size as fractions
     * of the current display rect; with the numbers above, (40 + 459.5) / 1998 = 0.25. Returns
     * null without a frame.
     */
    public String getParams() {

        String params = null;
        if (this.cropRect != null) {
            RectF displayRect = this.getDisplayRect();

            float cropLeftRate = (cropRect.left - displayRect.left) / displayRect.width();
            float cropTopRate = (cropRect.top - displayRect.top) / displayRect.height();
            float cropWidthRate = cropRect.width() / displayRect.width();
            float cropHeightRate = cropRect.height() / displayRect.height();

            JSONObject json = new JSONObject();
            try {
                json.put("cropLeftRate", String.valueOf(cropLeftRate));
                json.put("cropTopRate", String.valueOf(cropTopRate));
                json.put("cropWidthRate", String.valueOf(cropWidthRate));
                json.put("cropHeightRate", String.valueOf(cropHeightRate));
                params = json.toString();
            } catch (JSONException e) {

            }
        }

        return params;
    }

    public int getRotateDegree() {
        return rotateDegree;
    }

    public void setIsTrans(boolean isTrans) {
        this.trans = isTrans;
    }

    public boolean isTrans() {
        return trans;
    }
}
