/*
 * Stand-in for the android-wheel library (kankan.wheel.widget), written from this
 * project's calls. A vertical wheel of five visible items drawn from its adapter's item views,
 * the current one in the middle band under the foreground drawable, with gradient shadows fading
 * the outer items. Dragging scrolls it (a fling keeps it turning), releasing settles on the
 * nearest item; setCurrentItem moves it from code. Every change of the current item goes to the
 * changing listeners and plays the click sound effect (when the view's sound effects are on).
 */
package kankan.wheel.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.OverScroller;

import java.util.ArrayList;

public class WheelView extends View {

    /**
     * The stub always shows five items. The real WheelView uses five only as a default and lets it
     * be changed with setVisibleItems.
     */
    private static final int VISIBLE_ITEMS = 5;

    private kankan.wheel.widget.adapters.AbstractWheelTextAdapter adapter;

    private int currentItem;

    private final ArrayList<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

    private Drawable wheelBackground;

    private Drawable wheelForeground;

    private int[] shadowColors = new int[] {0xFF111111, 0x00AAAAAA, 0x00AAAAAA};

    private float shadowsHeight = 1f;

    private int itemHeight;

    /** Pixels the items are shifted down from their resting place. */
    private float scrollOffset;

    private final SparseArray<View> itemViews = new SparseArray<View>();

    private float lastY;

    private VelocityTracker velocityTracker;

    private OverScroller scroller;

    private Runnable flingStep;

    private ValueAnimator settleAnimator;

    private int minFlingVelocity;

    public WheelView(Context context) {
        super(context);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        scroller = new OverScroller(context);
        minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
    }

    /**
     * The stub accepts only an AbstractWheelTextAdapter. The real WheelView takes any
     * WheelViewAdapter.
     */
    public void setViewAdapter(kankan.wheel.widget.adapters.AbstractWheelTextAdapter viewAdapter) {
        adapter = viewAdapter;
        itemViews.clear();
        itemHeight = 0;
        scrollOffset = 0;
        int count = itemsCount();
        if (currentItem >= count) {
            currentItem = Math.max(0, count - 1);
        }
        requestLayout();
        invalidate();
    }

    public kankan.wheel.widget.adapters.AbstractWheelTextAdapter getViewAdapter() {
        return adapter;
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        // The stub skips a listener that is already registered. The real WheelView adds it again,
        // so that listener would be called twice for each change.
        if (!changingListeners.contains(listener)) {
            changingListeners.add(listener);
        }
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /** Makes index (clamped to the items) current; animated, the wheel turns there. */
    public void setCurrentItem(int index, boolean animated) {
        int count = itemsCount();
        if (count == 0) {
            return;
        }
        // An index outside the items is clamped to the first or last item here. The real
        // WheelView, when not cyclic, ignores such an index and leaves the current item unchanged.
        index = Math.max(0, Math.min(count - 1, index));
        if (index == currentItem) {
            return;
        }
        stopMotion();
        int old = currentItem;
        currentItem = index;
        if (animated) {
            // keep the old item where it was drawn, then turn to the new one
            scrollOffset += (index - old) * getItemHeight();
            settle();
        } else {
            scrollOffset = 0;
        }
        // Listeners hear one change, from old straight to index, even when the change is animated.
        // In the real WheelView an animated move scrolls past each item between them, and
        // listeners are notified as each one becomes current.
        notifyChanged(old, index);
        invalidate();
    }

    /** Colours of the shadows, from the wheel's edge towards its middle. */
    public void setShadowColor(int start, int middle, int end) {
        shadowColors = new int[] {start, middle, end};
        invalidate();
    }

    /** Height of each shadow, in item heights. */
    public void setShadowsHeight(float height) {
        shadowsHeight = height;
        invalidate();
    }

    public void setWheelBackground(int resId) {
        wheelBackground = getResources().getDrawable(resId);
        invalidate();
    }

    /** The drawable over the middle (current) item. */
    public void setWheelForeground(int resId) {
        wheelForeground = getResources().getDrawable(resId);
        invalidate();
    }

    private int itemsCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private void notifyChanged(int oldValue, int newValue) {
        playSoundEffect(SoundEffectConstants.CLICK);
        for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
            listener.onChanged(this, oldValue, newValue);
        }
    }

    private int getItemHeight() {
        if (itemHeight > 0) {
            return itemHeight;
        }
        if (itemsCount() > 0) {
            View view = adapter.getItem(Math.min(currentItem, itemsCount() - 1), null, null);
            if (view != null) {
                view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                itemHeight = view.getMeasuredHeight();
            }
        }
        if (itemHeight <= 0) {
            int height = getHeight() - getPaddingTop() - getPaddingBottom();
            return height > 0 ? Math.max(1, height / VISIBLE_ITEMS) : 1;
        }
        return itemHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width;
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        } else {
            int widest = 0;
            int count = Math.min(itemsCount(), 100);
            for (int i = 0; i < count; i++) {
                View view = adapter.getItem(i, null, null);
                if (view != null) {
                    view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    widest = Math.max(widest, view.getMeasuredWidth());
                }
            }
            width = resolveSize(widest + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        }
        int height;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else {
            height = resolveSize(getItemHeight() * VISIBLE_ITEMS + getPaddingTop()
                    + getPaddingBottom(), heightMeasureSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        if (wheelBackground != null) {
            wheelBackground.setBounds(0, 0, width, height);
            wheelBackground.draw(canvas);
        }
        int itemH = getItemHeight();
        int centerTop = (height - itemH) / 2;
        int count = itemsCount();
        int reach = VISIBLE_ITEMS / 2 + 1 + (int) (Math.abs(scrollOffset) / itemH);
        int first = Math.max(0, currentItem - reach);
        int last = Math.min(count - 1, currentItem + reach);
        int innerWidth = width - getPaddingLeft() - getPaddingRight();
        for (int index = first; index <= last; index++) {
            View view = adapter.getItem(index, itemViews.get(index), null);
            if (view == null) {
                continue;
            }
            itemViews.put(index, view);
            view.measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(itemH, MeasureSpec.EXACTLY));
            view.layout(0, 0, innerWidth, itemH);
            canvas.save();
            canvas.translate(getPaddingLeft(), centerTop + (index - currentItem) * itemH
                    + scrollOffset);
            view.draw(canvas);
            canvas.restore();
        }
        for (int i = itemViews.size() - 1; i >= 0; i--) {
            int key = itemViews.keyAt(i);
            if (key < first || key > last) {
                itemViews.removeAt(i);
            }
        }
        int shadowHeight = (int) (shadowsHeight * itemH);
        if (shadowHeight > 0) {
            GradientDrawable top = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    shadowColors);
            top.setBounds(0, 0, width, shadowHeight);
            top.draw(canvas);
            GradientDrawable bottom = new GradientDrawable(
                    GradientDrawable.Orientation.BOTTOM_TOP, shadowColors);
            bottom.setBounds(0, height - shadowHeight, width, height);
            bottom.draw(canvas);
        }
        if (wheelForeground != null) {
            wheelForeground.setBounds(0, centerTop, width, centerTop + itemH);
            wheelForeground.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || itemsCount() == 0) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                stopMotion();
                lastY = event.getY();
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                scrollBy(event.getY() - lastY);
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000);
                float velocity = velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                if (event.getActionMasked() == MotionEvent.ACTION_UP
                        && Math.abs(velocity) > minFlingVelocity) {
                    fling((int) velocity);
                } else {
                    settle();
                }
                return true;
            default:
                return true;
        }
    }

    /** Moves the items down by dy pixels, changing the current item as they pass the middle. */
    private void scrollBy(float dy) {
        int itemH = getItemHeight();
        int count = itemsCount();
        scrollOffset += dy;
        while (scrollOffset > itemH / 2f && currentItem > 0) {
            scrollOffset -= itemH;
            int old = currentItem;
            currentItem--;
            notifyChanged(old, currentItem);
        }
        while (scrollOffset < -itemH / 2f && currentItem < count - 1) {
            scrollOffset += itemH;
            int old = currentItem;
            currentItem++;
            notifyChanged(old, currentItem);
        }
        // the ends of the list cannot be turned past
        scrollOffset = Math.max(-itemH / 2f, Math.min(itemH / 2f, scrollOffset));
        invalidate();
    }

    private void fling(int velocity) {
        scroller.fling(0, 0, 0, velocity, 0, 0, -100000, 100000);
        flingStep = new Runnable() {
            private int lastCurrY;

            @Override
            public void run() {
                if (flingStep != this) {
                    return;
                }
                if (scroller.computeScrollOffset()) {
                    int y = scroller.getCurrY();
                    scrollBy(y - lastCurrY);
                    lastCurrY = y;
                    boolean atEnd = (currentItem == 0 && scrollOffset > 0)
                            || (currentItem == itemsCount() - 1 && scrollOffset < 0);
                    if (!scroller.isFinished() && !atEnd) {
                        postOnAnimation(this);
                        return;
                    }
                    scroller.forceFinished(true);
                }
                flingStep = null;
                settle();
            }
        };
        postOnAnimation(flingStep);
    }

    /** Turns the wheel so the current item rests in the middle. */
    private void settle() {
        if (settleAnimator != null) {
            settleAnimator.cancel();
        }
        if (scrollOffset == 0) {
            return;
        }
        final ValueAnimator animator = ValueAnimator.ofFloat(scrollOffset, 0f);
        animator.setDuration(Math.min(400, 150 + (long) Math.abs(scrollOffset)));
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (settleAnimator == animator) {
                    scrollOffset = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            }
        });
        settleAnimator = animator;
        animator.start();
    }

    private void stopMotion() {
        flingStep = null;
        scroller.forceFinished(true);
        if (settleAnimator != null) {
            ValueAnimator animator = settleAnimator;
            settleAnimator = null;
            animator.cancel();
        }
    }
}
