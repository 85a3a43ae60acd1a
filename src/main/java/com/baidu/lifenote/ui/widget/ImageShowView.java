/*
 * Full-screen slideshow view. It shows a bitmap scaled to cover 110% of the screen, pans it in a
 * random diagonal direction over 4 seconds, and cross-fades from the previous bitmap during the
 * first second. setImageSrc stores the new bitmap, title and date, works out the scaled size and
 * starting offset, and starts a 20 ms Handler tick. run() then moves imageRect, fades the old
 * image and calls moveStop on the listener at 4000 ms. onDraw layers, in order, the new image, the
 * fading old image, and an optional top bar holding the title, a close button and a month/day
 * label. setShowRect toggles the full bar, a tap on the close button calls closeView, and
 * detaching stops the tick and recycles the current bitmap.
 */
package com.baidu.lifenote.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.baidu.lifenote.R;
import com.baidu.lifenote.common.AppInfoUtil;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

public class ImageShowView extends ImageView implements Runnable {

    public static final String TAG = ImageShowView.class.getSimpleName();

    private Paint imagePaint;
    private Bitmap image = null;
    /**
     * The previous bitmap and its last on-screen rect. They are drawn on top during the first
     * second of a new image and dropped afterward.
     */
    private Bitmap oldImage = null;
    private Rect imageRect = null;

    private String text = null;
    private long dateMillis;
    private String monthText;
    private String dayText;

    private OnNotiCloseListener listener;

    /**
     * Alpha of the old image during the cross-fade, falling from 255 to 0 over 1000 ms.
     */
    private Paint fadePaint = new Paint();
    private Rect oldImageRect = null;

    /**
     * showRect enables the full top bar with close button and date. closePressed switches the
     * close icon to its pressed bitmap between touch down and up.
     */
    private boolean showRect = false;
    private boolean closePressed = false;

    private int elapsed;

    private Handler handler = new Handler();
    private Random random = new Random();

    private Paint textPaint;
    private Paint barPaint;
    private Paint pressedPaint;
    private Rect topBarRect;
    private Rect closeRect;
    private Rect monthRect;
    private Rect dayRect;
    private int dayWidth;
    private Rect textClipRect;

    private Bitmap closeBitmap;
    private Bitmap closePressedBitmap;

    /**
     * Starting offset chosen in setImageSrc. run() computes every position from this offset plus
     * elapsed, not from the previous tick.
     */
    private int baseX; // 图片的偏移校准点
    private int baseY;

    private int curX; // 当前图片偏移
    private int curY;
    private int drawWidth; // 当前实际图片大小
    private int drawHeight;

    private int moveAmplitudeX; // 最大移动距离
    private int moveAmplitudeY;

    /**
     * Each is +1 or -1, taken from randomSign.
     */
    private int dirX; // 移动方向
    private int dirY;

    private int padding;

    public ImageShowView(Context context) {
        this(context, null);
    }

    public ImageShowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageShowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        imagePaint = new Paint();
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        barPaint = new Paint();
        barPaint.setColor(context.getResources().getColor(R.color.black_light));
        pressedPaint = new Paint();
        pressedPaint.setColor(context.getResources().getColor(R.color.black_pressed));

        topBarRect = new Rect(0, 0, AppInfoUtil.getScreenWidth(context),
                AppInfoUtil.dipToPx(context, 50));

        padding = AppInfoUtil.dipToPx(context, 10);
        // The title is clipped to this area, from the left padding to three quarters of the screen
        // width.
        textClipRect = new Rect(padding, 0, AppInfoUtil.getScreenWidth(context) * 3 / 4,
                AppInfoUtil.dipToPx(context, 50));

        closeBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.replay_close);
        closePressedBitmap = BitmapFactory.decodeResource(
                context.getResources(), R.drawable.replay_close_pressed);

        // Falls back to 28 dp when the close bitmap is null, so the layout below still gets a
        // size.
        int closeBoxSize = closeBitmap != null ? closeBitmap.getHeight() :
                AppInfoUtil.dipToPx(context, 28);
        // The close button is centred vertically in the 50 dp bar, 10 dp in from its right edge.
        closeRect = new Rect(topBarRect.width() - AppInfoUtil.dipToPx(context, 10) - closeBoxSize,
                (topBarRect.height() - closeBoxSize) / 2,
                topBarRect.width() - AppInfoUtil.dipToPx(context, 10),
                (topBarRect.height() + closeBoxSize) / 2);

        int dateBoxHeight = AppInfoUtil.dipToPx(context, 28);
        int dividerTop = (topBarRect.height() - dateBoxHeight) / 2;

        // The date block is 36 dp wide and sits 20 dp left of the close button. The month takes
        // its upper 20 dp.
        monthRect = new Rect(closeRect.left -
                AppInfoUtil.dipToPx(context, 20) -
                AppInfoUtil.dipToPx(context, 36),
                dividerTop - AppInfoUtil.dipToPx(context, 5),
                closeRect.left - AppInfoUtil.dipToPx(context, 20),
                dividerTop + AppInfoUtil.dipToPx(context, 15));
        dayRect = new Rect(monthRect.left, monthRect.top + AppInfoUtil.dipToPx(context, 15),
                monthRect.right, monthRect.bottom + AppInfoUtil.dipToPx(context, 21));
        // Same width as monthRect. It is used to centre the month and day strings horizontally.
        dayWidth = AppInfoUtil.dipToPx(context, 36);
    }

    public void setOnNotiCloseListner(OnNotiCloseListener onNotiCloseListner) {
        listener = onNotiCloseListner;
    }

    public void setImageSrc(Bitmap bitmap, String title, long time) {
        // A null bitmap is ignored, leaving the current image, text and animation as they were.
        if (bitmap == null) {
            return;
        }
        Context context = getContext();
        if (context == null) {
            return;
        }
        // The old image keeps the rect where its pan stopped, so the cross-fade starts from that
        // position.
        if (image != null) {
            oldImage = image;
            oldImageRect = imageRect;
        }

        text = title;
        dateMillis = time;
        updateDate(dateMillis);

        image = bitmap;

        // The target area is 110% of the screen, which leaves room for the image to pan.
        int screenW = (int) (1.1f * AppInfoUtil.getScreenWidth(context));
        int screenH = (int) (1.1f * AppInfoUtil.getScreenHeight(context));
        int bitmapW = image.getWidth();
        int bitmapH = image.getHeight();


        dirX = randomSign();
        dirY = randomSign();
        baseX = 0;
        baseY = 0;
        curX = 0;
        curY = 0;
        moveAmplitudeX = (int) (0.100000024f * AppInfoUtil.getScreenWidth(context));
        moveAmplitudeY = (int) (0.100000024f * AppInfoUtil.getScreenHeight(context));
        elapsed = 0;
        // Dividing by the smaller ratio makes the image cover the target in both directions. For a
        // 1000×2000 screen the target is 1100×2200; a 2000×2000 bitmap gives ratioW ≈ 1.82 and
        // ratioH ≈ 0.91, so it is scaled to about 2200×2200, wider than needed.
        float ratioW = (float) bitmapW / (float) screenW;
        float ratioH = (float) bitmapH / (float) screenH;
        if (ratioW > ratioH) {
            if (dirX > 0) {
                // Centres the horizontal overflow; in the example (2200 - 1100) / 2 gives baseX
                // -550. When dirX is negative, the start shifts one amplitude further left and
                // run() moves it right. Either direction therefore covers the same span, from
                // centre minus the amplitude to centre.
                baseX = -((int) (bitmapW / ratioH - screenW) / 2);
                curX = baseX;
            } else {
                baseX = -((int) (bitmapW / ratioH - screenW) / 2) - moveAmplitudeX;
                curX = baseX;
            }
            // The fitted axis has no overflow beyond the 110% target, so it pans between 0 and
            // -moveAmplitudeY.
            if (dirY > 0) {
                baseY = 0;
                curY = baseY;
            } else {
                baseY = -moveAmplitudeY;
                curY = baseY;
            }
            drawHeight = screenH;
            drawWidth = (int) (bitmapW / ratioH);
        } else {
            // Same as the branch above with x and y swapped: the width fills the target and the
            // height overflow is centred.
            if (dirX > 0) {
                baseX = 0;
                curX = baseX;
            } else {
                baseX = -moveAmplitudeX;
                curX = baseX;
            }
            if (dirY > 0) {
                baseY = -((int) (bitmapH / ratioW - screenH) / 2);
                curY = baseY;
            } else {
                baseY = -((int) (bitmapH / ratioW - screenH) / 2) - moveAmplitudeY;
                curY = baseY;
            }
            drawWidth = screenW;
            drawHeight = (int) (bitmapH / ratioW);
        }

        // imageRect is created here and then changed in place by run().
        imageRect = new Rect(curX, curY, curX + drawWidth, curY + drawHeight);
        // Starting a new image while one is still panning queues another post. run() clears
        // pending posts before reposting, so only one tick stays queued.
        handler.postDelayed(this, 20);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (image != null) {
            // The new image is drawn first and the old one on top, so lowering fadePaint's alpha
            // reveals the new image.
            canvas.drawBitmap(image, null, imageRect, imagePaint);
            if (oldImage != null) {
                canvas.drawBitmap(oldImage, null, oldImageRect, fadePaint);
            }
            if (showRect) {
                canvas.drawRect(topBarRect, barPaint);

                if (closeRect != null) {
                    if (closeBitmap != null) {
                        if (closePressed) {
                            canvas.drawBitmap(closePressedBitmap, closeRect.left, closeRect.top, null);
                        } else {
                            canvas.drawBitmap(closeBitmap, closeRect.left, closeRect.top, null);
                        }
                    }
                }
            } else if (text != null && text.length() != 0) {
                canvas.drawRect(topBarRect, barPaint);
            }

            Context context = getContext();
            if (context == null || text == null) {
                return;
            }
            // Stroke width only affects the drawLine call below, making the month/day divider 3 px
            // thick.
            textPaint.setStrokeWidth(3);
            textPaint.setTextSize(AppInfoUtil.dipToPx(context, 15));
            textPaint.setColor(context.getResources().getColor(R.color.white));
            Paint.FontMetricsInt fmi = textPaint.getFontMetricsInt();
            // Centres the text vertically. The baseline is top + (box height - font height) / 2 -
            // fmi.top, because fmi.top is negative above the baseline.
            int y = textClipRect.top + (textClipRect.bottom - textClipRect.top - fmi.bottom + fmi.top) / 2 - fmi.top;
            textPaint.setTextAlign(Paint.Align.LEFT);
            // Clips only the title so it is cut at textClipRect's right edge. The restore removes
            // the clip before the date is drawn.
            canvas.save();
            canvas.clipRect(textClipRect);
            canvas.drawText(text, padding, y, textPaint);
            canvas.restore();

            textPaint.setColor(context.getResources().getColor(R.color.white));
            textPaint.setTextSize(AppInfoUtil.dipToPx(context, 12));
            fmi = textPaint.getFontMetricsInt();

            // The month is centred across dayWidth inside monthRect and the day inside dayRect,
            // with a line along monthRect's bottom between them. updateDate sets both strings
            // together, so checking monthText covers dayText.
            if (showRect && monthText != null) {
                int monthY = monthRect.top + (monthRect.bottom - monthRect.top - fmi.bottom + fmi.top) / 2 - fmi.top;
                int startX = (dayWidth - measureText(textPaint, monthText)) / 2;
                canvas.drawText(monthText, startX + monthRect.left, monthY, textPaint);
                int dayY = dayRect.top + (dayRect.bottom - dayRect.top - fmi.bottom + fmi.top) / 2 - fmi.top;
                startX = (dayWidth - measureText(textPaint, dayText)) / 2;
                canvas.drawText(dayText, startX + dayRect.left, dayY, textPaint);
                canvas.drawLine(monthRect.left, monthRect.bottom, monthRect.right, monthRect.bottom, textPaint);
            }
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A press inside the close button while the bar is shown only marks it as pressed; the
        // close event waits for the finger to lift.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            if (showRect && closeRect != null && closeRect.contains(x, y)) {
                closePressed = true;
                postInvalidate();
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // closeView fires only when the finger lifts inside the button. Any up event clears
            // the pressed look, whether or not it closed.
            if (showRect && closeRect != null && closeRect.contains(x, y) && listener != null) {
                listener.closeView(true);
            }
            if (closePressed) {
                closePressed = false;
                postInvalidate();
            }
        }

        return super.onTouchEvent(event);
    }

    /**
     * Sums each character's width rounded up, giving a whole pixel count. A null or empty string
     * gives 0.
     */
    private int measureText(Paint paint, String str) {
        int iRet = 0;
        if (str != null && str.length() > 0) {
            int len = str.length();
            float[] widths = new float[len];
            paint.getTextWidths(str, widths);
            for (int j = 0; j < len; j++) {
                iRet += (int) Math.ceil(widths[j]);
            }
        }
        return iRet;
    }

    private void updateDate(long time) {
        // A non-positive time leaves monthText and dayText from the previous image unchanged.
        if (time <= 0) {
            return;
        }
        Calendar c = Calendar.getInstance(Locale.getDefault());
        c.setTimeInMillis(time);
        DateFormatSymbols symbols = new DateFormatSymbols();
        // Short month name from DateFormatSymbols for the default locale, indexed by
        // Calendar.MONTH, which counts from 0. dayText is the day of the month.
        monthText = symbols.getShortMonths()[c.get(Calendar.MONTH)];
        dayText = "" + c.get(Calendar.DATE);
    }

    public boolean isShowRect() {
        return showRect;
    }

    public void setShowRect(boolean showRect) {
        this.showRect = showRect;
        postInvalidate();
    }

    private int randomSign() {
        if (random == null) {
            random = new Random();
        }
        return random.nextBoolean() ? 1 : -1;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (handler != null) {
            handler.removeCallbacks(this);
        }
        // Recycles the current bitmap and nulls it so onDraw stops drawing it. The tick is already
        // cancelled, so run() will not move it again.
        if (image != null) {
            image.recycle();
            image = null;
            System.gc();
        }
    }

    @Override
    public void run() {
        // Stops once elapsed reaches 4000, calling moveStop without reposting. The last frame
        // moved is at 3980 ms, so the pan ends just short of the full amplitude; an amplitude of
        // 100 stops at 99.
        if (elapsed >= 4000) {
            if (listener != null) {
                listener.moveStop();
            }
        } else {
            if (elapsed < 1000) {
                // Linear fade: at 500 ms the alpha is 255 - 127 = 128.
                fadePaint.setAlpha(255 - elapsed * 255 / 1000);
            } else {
                // After the first second the old image is dropped, so it is no longer drawn.
                oldImage = null;
                oldImageRect = null;
                fadePaint.setAlpha(0);
            }

            // Integer math: an amplitude of 100 at 2000 ms gives an offset of 50. The offset is
            // subtracted times dirX, so a positive direction moves left or up.
            int offsetX = moveAmplitudeX * elapsed / 4000;
            int offsetY = moveAmplitudeY * elapsed / 4000;
            curX = baseX - offsetX * dirX;
            curY = baseY - offsetY * dirY;

            imageRect.left = curX;
            imageRect.top = curY;
            imageRect.right = curX + drawWidth;
            imageRect.bottom = curY + drawHeight;
            postInvalidate();
            handler.removeCallbacks(this);
            handler.postDelayed(this, 20);
            elapsed = (int) (elapsed + 20L);
        }
    }

    public interface OnNotiCloseListener {
        void closeView(boolean close);

        void moveStop();
    }
}
