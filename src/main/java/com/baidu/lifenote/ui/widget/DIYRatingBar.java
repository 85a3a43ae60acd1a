/*
 * A star rating view that turns a supplied drawable into a strip of numStars side-by-side copies
 * of each bitmap layer. It shows the rating through the level of the layer with id 16908301, which
 * is wrapped in a ClipDrawable. Progress runs from 0 to max, and the rating is progress divided by
 * max/numStars; touches map the x position to progress. Calls on the constructing thread apply
 * immediately, while calls from other threads queue RatingUpdate entries that are applied later.
 * The listener is called when a non-user level is applied, and also when a touch ends with a
 * changed progress.
 */
package com.baidu.lifenote.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.view.ViewCompat;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class DIYRatingBar extends View {

    /**
     * Kept between 0 and max by setProgress and setMax.
     */
    private int progress = 0;

    /**
     * Progress when a touch starts, compared at the touch's end to decide whether to report a user
     * change.
     */
    private int lastProgress = 0;

    private int max = 100;

    private int numStars = 5;

    private Drawable starDrawable;

    private Drawable progressDrawable;

    private RatingChangeListener ratingListener;

    /**
     * RatingUpdate entries created off the UI thread; onAttachedToWindow applies them in order and
     * clears the list.
     */
    List pendingUpdates = new ArrayList();

    private PendingRatingFlusher updateRunnable;

    /**
     * Set once the flusher is posted so that further off-thread updates do not post it again;
     * detaching clears it.
     */
    boolean updatePosted;

    private boolean attached;

    /**
     * Captured in the constructor; queueProgress compares the calling thread against it to choose
     * between an immediate and a queued update.
     */
    private long uiThreadId;

    /**
     * Tiled strip that onMeasure sizes the view from; each bitmap layer overwrites it, so it holds
     * the last one built.
     */
    private Bitmap starBitmap;

    private boolean touching = false;

    public DIYRatingBar(Context context) {
        super(context);
        uiThreadId = Thread.currentThread().getId();
    }

    public void setOnRatingChangeListener(RatingChangeListener listener) {
        this.ratingListener = listener;
    }

    public synchronized int getProgress() {
        return this.progress;
    }

    public void setProgress(int progress) {
        this.setProgress(progress, false);
    }

    /**
     * Example with max 100: 150 becomes 100 and -5 becomes 0; an unchanged value does nothing,
     * including no listener call.
     */
    public synchronized void setProgress(int progress, boolean fromUser) {
        if (progress < 0) {
            progress = 0;
        }

        if (progress > this.max) {
            progress = this.max;
        }

        if (progress != this.progress) {
            this.progress = progress;
            // fromUser is passed as the animate flag, so touch-driven changes skip the listener
            // call in updateLevel and are reported once when the touch ends.
            this.queueProgress(16908301, progress, fromUser);
        }
    }

    public float getRating() {
        // Example: max 100 with 5 stars gives step 20, so progress 70 reads as rating 3.5.
        return (float) this.progress / this.getStepSize();
    }

    public void setRating(float rating) {
        // Reverse of getRating: 3.5 times step 20 gives progress 70.
        this.setProgress(Math.round(rating * this.getStepSize()));
    }

    public synchronized int getMax() {
        return this.max;
    }

    public synchronized void setMax(int max) {
        if (max != this.max) {
            // Non-positive values are ignored; a lower max pulls progress down, and the level is
            // re-queued so the display rescales.
            if (max > 0) {
                this.max = max;
                if (this.progress > this.max) {
                    this.progress = this.max;
                    this.refreshDrawableState();
                }

                this.queueProgress(16908301, this.progress, false);
                this.postInvalidate();
            }
        }
    }

    public int getNumStars() {
        return this.numStars;
    }

    public void setNumStars(int numStars) {
        if (numStars > 0) {
            if (numStars != this.numStars) {
                this.numStars = numStars;
                if (this.progressDrawable != null) {
                    // The strip width depends on numStars, so it is rebuilt from the original
                    // drawable.
                    this.starDrawable = this.buildStarDrawable(this.progressDrawable, false);
                    this.updateLevel(16908301, this.progress, false);
                }

                this.requestLayout();
            }
        }
    }

    private float getStepSize() {
        // numStars is only ever set to a positive value, so the fallback of 1 is never reached
        // through setNumStars.
        return this.numStars > 0 ? 1.0F * (float) this.max / (float) this.numStars : 1.0F;
    }

    public void setProgressDrawable(Drawable progressDrawable) {
        if (progressDrawable != null) {
            this.progressDrawable = progressDrawable;
            this.starDrawable = this.buildStarDrawable(progressDrawable, false);
        }

        // Bounds and level are reapplied even when null is passed, using the drawable already
        // held.
        this.setDrawableBounds(this.getWidth(), this.getHeight());
        this.updateLevel(16908301, this.progress, false);
        this.requestLayout();
    }

    // 非 UI 线程的更新先排队，挂到窗口后再在 UI 线程上应用
    private void queueProgress(int id, int level, boolean animate) {
        if (this.uiThreadId == Thread.currentThread().getId()) {
            this.updateLevel(id, level, animate);
        } else {
            RatingUpdate pending = RatingUpdate.create(id, level,
                    animate);
            this.pendingUpdates.add(pending);
            // While detached, entries only accumulate; onAttachedToWindow applies them later.
            if (this.attached) {
                if (!this.updatePosted) {
                    if (this.updateRunnable == null) {
                        this.updateRunnable = new PendingRatingFlusher(this);
                    }

                    this.post(this.updateRunnable);
                    this.updatePosted = true;
                }
            }
        }

    }

    final synchronized void updateLevel(int id, int level, boolean animate) {
        if (this.starDrawable != null) {
            float property =
                    (float) level / this.getStepSize();
            // Rounds up to whole stars. Example: max 100, 5 stars, level 70 gives 3.5, ceil 4,
            // result 80, scale 0.8, and a drawable level of 8000 out of 10000. The stored progress
            // stays 70.
            int result = (int) (Math.ceil(property) * (double) this.getStepSize());
            float scale = this.max > 0 ? (float) result / (float) this.max : 0.0F;
            // starDrawable must be a LayerDrawable holding a layer with this id, or the cast or
            // setLevel fails.
            Drawable dr = ((LayerDrawable) this.starDrawable).findDrawableByLayerId(id);
            int level2 = (int) (10000.0F * scale);
            dr.setLevel(level2);
            // The listener is called only for this layer id and only for updates not flagged as
            // animated.
            if (id == 16908301 & !animate) {
                this.notifyRatingChanged(false);
            }

            this.invalidate();
        }

    }

    private void notifyRatingChanged(boolean fromUser) {
        if (this.ratingListener != null) {
            this.ratingListener
                    .onRatingChanged(this, this.getRating(), fromUser);
        }

    }

    @SuppressLint("RtlHardcoded")
    private Drawable buildStarDrawable(Drawable srcDr, boolean isProgress) {
        Object star;
        int i;
        int i1;
        // Layers are converted recursively; ids are copied afterwards so findDrawableByLayerId
        // still finds the progress layer.
        if (srcDr instanceof LayerDrawable) {
            LayerDrawable srcLayers = (LayerDrawable) srcDr;
            int layerCount = srcLayers.getNumberOfLayers();
            Drawable[] layer = new Drawable[layerCount];

            for (i1 = 0; i1 < layerCount; ++i1) {
                int id = srcLayers.getId(i1);
                layer[i1] = this.buildStarDrawable(
                        srcLayers.getDrawable(i1), id
                                == 16908301);
            }

            LayerDrawable newLayers = new LayerDrawable(layer);
            star = newLayers;

            for (i = 0; i < layerCount; ++i) {
                newLayers.setId(i, srcLayers.getId(i));
            }
        } else if (srcDr instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) srcDr;
            Bitmap bitmap = bitmapDrawable.getBitmap();
            // Example: a 40x40 star with 5 stars becomes a 200x40 strip, drawn at x 0, 40, 80, 120
            // and 160.
            if (bitmap != null) {
                // 将单个星星横向平铺 numStars 次
                this.starBitmap = Bitmap.createBitmap(bitmap.getWidth() * this.numStars,
                        bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(this.starBitmap);
                i1 = 0;

                for (i = this.numStars; i1 < i; ++i1) {
                    canvas.drawBitmap(bitmap, i1 * bitmap.getWidth(), 0.0F, null);
                }
            }

            // If the source bitmap was null, this wraps whatever strip the field already holds.
            bitmapDrawable = new BitmapDrawable(this.starBitmap);
            Object clipped;
            if (isProgress) {
                // Only the progress layer is clipped, so its level reveals a share of the strip
                // over the unclipped background layers.
                clipped = new ClipDrawable(bitmapDrawable, 3, 1);
            } else {
                clipped = bitmapDrawable;
            }

            star = clipped;
        } else {
            star = srcDr;
        }

        return (Drawable) star;
    }

    private void setDrawableBounds(int w, int h) {
        // These values are the padded content width and height; bounds start at 0,0 because onDraw
        // translates by the padding.
        int right = w - (this.getPaddingRight() + this.getPaddingLeft());
        int top = h - (this.getPaddingTop() + this.getPaddingBottom());
        if (this.progressDrawable != null) {
            this.starDrawable.setBounds(0, 0, right, top);
        }

    }

    private void updateProgressFromTouch(MotionEvent evt) {
        int width = this.getWidth();
        int available = width - this.getPaddingLeft() - this.getPaddingRight();
        int x = (int) evt.getX();
        float scale;
        float progress = 0.0F;
        // Example: width 220, padding 10 on each side, max 100: x 110 gives scale 0.5 and progress
        // (int)(1.1 + 50) = 51; x below 10 gives 0 and x above 210 gives max.
        if (x < this.getPaddingLeft()) {
            scale = 0.0F;
        } else if (x > width - this.getPaddingRight()) {
            scale = 1.0F;
        } else {
            scale = (float) (x - this.getPaddingLeft()) / (float) available;
            progress = 1.1F;
        }

        this.setProgress((int) (progress + scale * (float) this.max), true);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Queued updates are applied and attached is set under one lock, so later off-thread calls
        // post the flusher instead of only queuing.
        synchronized (this) {
            int count = this.pendingUpdates.size();

            for (int i = 0; i < count; ++i) {
                RatingUpdate update = (RatingUpdate) this.pendingUpdates.get(i);
                this.updateLevel(update.starIndex, update.level, update.animated);
            }

            this.pendingUpdates.clear();
            this.attached = true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes a posted flusher; queued entries stay in the list and are applied on the next
        // attach.
        if (this.updateRunnable != null) {
            if (this.updatePosted) {
                this.removeCallbacks(this.updateRunnable);
                this.updatePosted = false;
            }
        }

        super.onDetachedFromWindow();
        this.attached = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case 2:
                // Move events change progress only during a touch this view started.
                if (this.touching) {
                    this.updateProgressFromTouch(event);
                }
                break;
            case 0:
                this.setPressed(true);
                this.touching = true;
                // Remembers the starting value before the first touch position changes it.
                this.lastProgress = this.progress;
                this.updateProgressFromTouch(event);
                break;
            case 3:
                // Ends the touch without reading the position; the listener is called only if
                // progress moved.
                this.touching = false;
                this.setPressed(false);
                if (this.lastProgress != this.progress) {
                    this.notifyRatingChanged(true);
                }
                break;
            case 1:
                if (this.touching) {
                    // The release position is applied first, then the listener is called once if
                    // progress changed since the press.
                    this.updateProgressFromTouch(event);
                    this.touching = false;
                    this.setPressed(false);
                    if (this.lastProgress != this.progress) {
                        this.notifyRatingChanged(true);
                    }
                }
        }

        // Always consumes the event, so the rest of the gesture keeps arriving here.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Shifts by the padding because the drawable bounds start at 0,0.
        canvas.translate((float) this.getPaddingLeft(), (float) this.getPaddingTop());
        this.starDrawable.draw(canvas);
        canvas.restore();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.setDrawableBounds(w, h);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int h = 0;
        int w = 0;
        // Without a strip bitmap the view measures 0 by 0.
        if (this.starBitmap != null) {
            int width = ViewCompat.resolveSizeAndState(
                    this.starBitmap.getWidth() + this.getPaddingLeft()
                            + this.getPaddingRight(), widthMeasureSpec, 0)
                    & ViewCompat.MEASURED_SIZE_MASK;
            int height =
                    ViewCompat.resolveSizeAndState(
                            this.starBitmap.getHeight() + this.getPaddingTop()
                                    + this.getPaddingBottom(), heightMeasureSpec, 0)
                    & ViewCompat.MEASURED_SIZE_MASK;
            // Height is capped to keep the strip's aspect ratio within the resolved width.
            // Example: a 200x40 strip, no padding, width resolved to 100: height becomes min(40,
            // 100*40/200) = 20.
            height = Math.min(height,
                    (width - this.getPaddingLeft() - this.getPaddingRight())
                            * this.starBitmap.getHeight()
                            / this.starBitmap.getWidth() + this.getPaddingTop()
                            + this.getPaddingBottom());
            // Width is derived back from the final height; in that example 200*20/40 gives 100, so
            // the view is 100 by 20.
            w = this.starBitmap.getWidth() * (height - this.getPaddingTop() - this.getPaddingBottom())
                    / this.starBitmap.getHeight()
                    + this.getPaddingLeft() + this.getPaddingRight();
            h = height;
        }

        this.setMeasuredDimension(w, h);
    }
}
