/*
 * Extends a pull-to-refresh list with three additions: a floating panel that rides the right edge
 * at the scroll-thumb position, a pinned header that scales and fades with the header margin, and
 * a report of vertical drag distance for each gesture. The view registers itself as its own scroll
 * listener. onScroll places the panel and reports which item sits beside it, and a caller's
 * listener gets each callback after this work. onTouchEvent shows the panel once a touch's
 * vertical speed reaches a fling threshold, and otherwise posts a delayed task. onMeasure keeps
 * the last measure specs so onScroll can re-measure the panel, and onLayout and dispatchDraw place
 * and draw the panel by hand because it is not added as a child here.
 */
package com.baidu.lifenote.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.os.Handler;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import com.nineoldandroids.view.ViewHelper;
import com.baidu.lifenote.R;
import com.baidu.lifenote.common.AppInfoUtil;

public class ExtendedListView extends PullToRefreshListView implements
        AbsListView.OnScrollListener {

    /**
     * Panel state, one of the SCROLLBAR_STATE_* values. Only VISIBLE is assigned in this class,
     * and HIDING makes onDraw keep invalidating.
     */
    int scrollBarState = SCROLLBAR_STATE_DISMISS;

    /**
     * Caller's scroll listener. setOnScrollListener stores it here instead of replacing this view
     * as the registered listener, and both scroll callbacks forward to it after their own work.
     */
    private OnScrollListener scrollListener2 = null;

    private static final int SCROLLBAR_STATE_DISMISS = 1;
    private static final int SCROLLBAR_STATE_VISIBLE = 0;
    private static final int SCROLLBAR_STATE_HIDING = 2;

    private OnPositionChangedListener onPositionChangedListener;
    private OnPinnedPositionChangeListener pinnedPositionChangeListener;

    /**
     * Adapter position of the item beside the panel's center, or -1 until onScroll finds one.
     * onTouchEvent shows the panel only when this is non-negative.
     */
    private int pinnedItemPosition = -1;

    View scrollBarPanel = null;
    private int scrollBarPanelTop = 0;
    /**
     * Last specs passed to onMeasure. onScroll reuses them to re-measure the panel after its
     * position listener has had a chance to change the panel's content.
     */
    private int measureWidthSpec, measureHeightSpec;

    /**
     * Extra insets at the top and bottom of the track the panel slides along, added to the list's
     * own padding.
     */
    private int scrollBarTopPadding, scrollBarBottomPadding;

    private Animation inAnimation = null;
    Animation outAnimation = null;

    /**
     * Posts and cancels the delayed panel task. It is created on the constructing thread, so that
     * thread needs a Looper.
     */
    final Handler handler2 = new Handler();

    /**
     * Posted 1500 ms ahead when scrolling goes idle, after slow touches while the panel shows, and
     * when the adapter empties. It is removed when a fling shows the panel and when the view is
     * detached.
     */
    private final Runnable hideScrollBarRunnable = new PinnedHeaderShowTask(
            this);

    private VelocityTracker velocityTracker;

    /**
     * Vertical speed in pixels per second at or above which a touch counts as a fling.
     */
    private float flingVelocityThreshold;

    // 手势滑动相关
    private float lastTouchY = -1;

    /**
     * Pointer whose Y is read. It is reset to invalid when the pointer is missing from an event or
     * when the gesture ends.
     */
    private int activePointerId2 = MotionEvent.INVALID_POINTER_ID;

    private ScrollCallbacks scrollEventListener;

    public ExtendedListView(Context context) {
        this(context, null);
    }

    public ExtendedListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExtendedListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Calling super directly makes this view the registered scroll listener, because the
        // overridden setOnScrollListener only stores the caller's listener.
        super.setOnScrollListener(this);

        // Attribute indexes 0, 1 and 2 are the panel layout, the in animation and the out
        // animation. Both animations fall back to the bundled defaults.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EXTENDED_LIST_VIEW);
        final int pinnedHeaderId = a.getResourceId(0, -1);
        final int inAnimationId = a.getResourceId(1,
                R.anim.in_animation);
        final int outAnimationId = a.getResourceId(2,
                R.anim.out_animation);
        a.recycle();

        // -1 means no panel layout was given, so the panel stays null until setScrollBarPanel is
        // called.
        if (pinnedHeaderId != -1) {
            setScrollBarPanel(pinnedHeaderId);
        }

        // 手势处理
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        // The threshold is four display heights per second, capped by the platform maximum fling
        // velocity and never below the minimum. For example, a 1920 px display gives 7680; with a
        // maximum of 8000 and a minimum of 150 the threshold stays 7680.
        flingVelocityThreshold = Math.max(
                configuration.getScaledMinimumFlingVelocity(),
                Math.min(AppInfoUtil.getDisplayHeight(context) * 4,
                        configuration.getScaledMaximumFlingVelocity()));

        final int fadeDuration = ViewConfiguration.getScrollBarFadeDuration();

        if (inAnimationId > 0)
            inAnimation = AnimationUtils.loadAnimation(getContext(),
                    inAnimationId);
        if (outAnimationId > 0) {
            outAnimation = AnimationUtils.loadAnimation(getContext(),
                    outAnimationId);
            // Only the out animation takes the platform scrollbar fade duration; the in animation
            // keeps the duration from its resource.
            outAnimation.setDuration(fadeDuration);
            outAnimation.setAnimationListener(new ScrollBarAnimationListener(
                    this));
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Each time scrolling settles, the panel task is posted to run 1500 ms later.
        // currentAnimationTimeMillis is uptime-based, which matches the clock postAtTime expects.
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
            handler2.postAtTime(hideScrollBarRunnable,
                    AnimationUtils.currentAnimationTimeMillis() + 1500);
        }

        if (scrollListener2 != null) {
            scrollListener2.onScrollStateChanged(view, scrollState);
        }

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {

        // Panel placement runs only when both a position listener and a panel exist. Without the
        // listener, the panel is not positioned here at all, and an empty list also leaves it
        // where it was.
        if (onPositionChangedListener != null && scrollBarPanel != null) {

            if (totalItemCount > 0) {
                final int contentRange = computeVerticalScrollRange();
                final int contentExtent = computeVerticalScrollExtent();
                final int contentOffset = computeVerticalScrollOffset();

                final int top = getPaddingTop() + scrollBarTopPadding;
                final int bottom = getPaddingBottom() + scrollBarBottomPadding;

                final int trackHeight = getMeasuredHeight() - top - bottom;

                final int affordHeight = trackHeight
                        - scrollBarPanel.getMeasuredHeight();
                final int range = contentRange - contentExtent;
                // Maps the scroll offset linearly onto the track. For example, with top 10, offset
                // 300, range 600 and affordHeight 400, y = 10 + 200 = 210.
                int y = top + Math.round((float) contentOffset * affordHeight / range);
                int panelHeight = scrollBarPanel.getMeasuredHeight();
                if (panelHeight < 0)
                    panelHeight = 0;

                // y now marks the panel's vertical center, which is used to find the row beside
                // it.
                y += panelHeight / 2;

                final int count = getChildCount();
                // Takes the first visible child whose span strictly contains the center. A center
                // lying exactly on a row boundary matches neither row.
                for (int i = 0; i < count; i++) {
                    View child = getChildAt(i);
                    if (child == null || (!(y > child.getTop()))
                            || (!(y < child.getBottom())))
                        continue;

                    // The listener fires and the panel is re-measured only when the item under the
                    // panel changes, so scrolling within one row does not rebind the panel.
                    if (pinnedItemPosition != firstVisibleItem + i) {
                        pinnedItemPosition = i + firstVisibleItem;
                        onPositionChangedListener.onPositionChanged(this,
                                pinnedItemPosition, scrollBarPanel);
                        measureChild(scrollBarPanel, measureWidthSpec,
                                measureHeightSpec);
                    }

                    break;
                }

                // Stored so that onLayout restores the same position on the next layout pass.
                scrollBarPanelTop = y - panelHeight / 2;

                // Right-aligns the panel against the list's measured width.
                int left = 0 + getMeasuredWidth() - scrollBarPanel.getMeasuredWidth();
                scrollBarPanel.layout(left, scrollBarPanelTop, left + scrollBarPanel
                        .getMeasuredWidth(), scrollBarPanelTop + panelHeight);
            }
        }

        if (scrollListener2 != null) {
            scrollListener2
                    .onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }

    }

    @Override
    protected void onHeaderMarginChanged(int headerMargin) {
        super.onHeaderMarginChanged(headerMargin);

        // Scaling applies only when a header is set and showPinned is on. A positive margin shows
        // the header and passes margin minus header height, so updatePinnedHeader computes scale =
        // margin / height; a margin equal to the height gives full scale. Otherwise the header is
        // hidden and minus its height is passed, giving scale 0.
        if (pinnedHeader != null && showPinned) {
            int leftMargin;
            if (headerMargin > 0) {
                pinnedHeader.setVisibility(View.VISIBLE);
                leftMargin = headerMargin - pinnedHeader.getMeasuredHeight();
            } else {
                pinnedHeader.setVisibility(View.INVISIBLE);
                leftMargin = -pinnedHeader.getMeasuredHeight();
            }
            updatePinnedHeader(leftMargin);
        }
    }

    public void setOnPositionChangedListener(OnPositionChangedListener listener) {
        onPositionChangedListener = listener;
    }

    public void setPinnedPositionChangeListener(OnPinnedPositionChangeListener listener) {
        pinnedPositionChangeListener = listener;
    }

    /**
     * The listener is kept for forwarding rather than registered, so this view keeps receiving the
     * scroll callbacks it needs for panel placement.
     */
    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        scrollListener2 = listener;
    }

    private View pinnedHeader;
    private boolean showPinned;

    public View getPinnedHeader() {
        return pinnedHeader;
    }

    public void setPinnedHeader(View pinnedHeader) {
        // The header is not added as a child here. requestLayout lets onMeasure measure it.
        this.pinnedHeader = pinnedHeader;

        // set default invisible, update in onHeaderMarginChanged.
        this.pinnedHeader.setVisibility(View.INVISIBLE);

        requestLayout();
    }

    public void setShowPinned(boolean showPinned) {
        this.showPinned = showPinned;
        postInvalidate();
    }

    public void setScrollBarPanel(View panel) {
        scrollBarPanel = panel;

        // Resets the panel to hidden, so a new panel only appears after a fling in onTouchEvent.
        scrollBarState = SCROLLBAR_STATE_DISMISS;
        scrollBarPanel.setVisibility(View.GONE);

        requestLayout();
    }

    public void setScrollBarPanel(int id) {
        // Inflated against this view to get its layout params, but not attached to it.
        View panel = LayoutInflater.from(getContext()).inflate(id, this, false);

        setScrollBarPanel(panel);
    }

    public void setScrollBarTopPadding(int padding) {
        scrollBarTopPadding = padding;
    }

    public void setScrollBarBottomPadding(int padding) {
        scrollBarBottomPadding = padding;
    }

    public View getScrollBarPanel() {
        return scrollBarPanel;
    }

    // 新增手势滑动来显示 位置转换指示器
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Records the touch Y only when the parent path intercepts. The next onTouchEvent then
        // measures its first dy from this point instead of re-seeding.
        boolean retVal = super.onInterceptTouchEvent(ev);
        if (retVal) {
            float y = ev.getY();

            // Prefers the tracked pointer's Y. For an unknown pointer, findPointerIndex clears the
            // id and the raw event Y is kept.
            int pointerIndex = findPointerIndex(ev, activePointerId2);
            if (pointerIndex >= 0) {
                y = MotionEventCompat.getY(ev, pointerIndex);
            }
            lastTouchY = y;
        }
        return retVal;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Without a panel, no velocity or drag tracking happens and the event goes straight to the
        // superclass.
        if (scrollBarPanel != null) {
            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
            }
            velocityTracker.addMovement(ev);
            // Velocity in pixels per second over all moves since the tracker was obtained. vy
            // drops the sign, so both directions count toward a fling.
            velocityTracker.computeCurrentVelocity(1000);
            float vy = Math.abs(velocityTracker.getYVelocity());

            float y = ev.getY();
            int pointerIndex = findPointerIndex(ev, activePointerId2);
            if (pointerIndex >= 0) {
                y = MotionEventCompat.getY(ev, pointerIndex);
            }

            final int action = ev.getAction();
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // Both branches need a found pinned position and a non-empty adapter. While
                    // the panel is visible, a slow move reposts the delayed task. While it is not
                    // visible, a fast move shows it at once, cancels any pending task and restarts
                    // the in animation.
                    if (pinnedItemPosition >= 0 && adapter != null && !adapter.isEmpty()) {
                        if (scrollBarState == SCROLLBAR_STATE_VISIBLE) {
                            if (vy < flingVelocityThreshold) {
                                handler2.postAtTime(hideScrollBarRunnable,
                                        AnimationUtils.currentAnimationTimeMillis() + 1500);
                            }
                        } else {// 显示滚动跳转块
                            if (vy >= flingVelocityThreshold) {
                                scrollBarState = SCROLLBAR_STATE_VISIBLE;

                                handler2.removeCallbacks(hideScrollBarRunnable);
                                scrollBarPanel.clearAnimation();
                                scrollBarPanel.setVisibility(View.VISIBLE);
                                if (inAnimation != null)
                                    scrollBarPanel.startAnimation(inAnimation);
                            }
                        }
                    }

                    // A negative lastTouchY means no gesture is tracked yet, so the first event
                    // seeds the pointer and Y. Later events pass the change in Y to the scroll
                    // callbacks, but only when isOrientationNone() holds.
                    if (lastTouchY < 0) {
                        final int pointerIndex2 = MotionEventCompat
                                .getActionIndex(ev);
                        activePointerId2 = MotionEventCompat.getPointerId(ev,
                                pointerIndex2);
                        lastTouchY = y;
                    } else {
                        final float dy = y - lastTouchY;
                        lastTouchY = y;

                        if (scrollEventListener != null) {
                            if (isOrientationNone()) {
                                scrollEventListener.onScrolled(dy);
                            }
                        }
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (scrollBarState == SCROLLBAR_STATE_VISIBLE) {
                        if (vy < flingVelocityThreshold) {
                            handler2.postAtTime(hideScrollBarRunnable,
                                    AnimationUtils.currentAnimationTimeMillis() + 1500);
                        }
                    }

                    // The signed final velocity picks the callback: at or above the threshold
                    // (finger moving down) calls onScrollCancel, at or below its negative calls
                    // onScrollEnd, and anything between calls onScrollStart. For example, with a
                    // threshold of 7680, -8000 gives onScrollEnd and 500 gives onScrollStart.
                    if (scrollEventListener != null) {
                        float yvelocity = velocityTracker.getYVelocity();
                        if (yvelocity >= flingVelocityThreshold) {
                            scrollEventListener.onScrollCancel();
                        } else if (yvelocity <= -flingVelocityThreshold) {
                            scrollEventListener.onScrollEnd();
                        } else {
                            scrollEventListener.onScrollStart();
                        }
                    }

                    // Clearing these ends the gesture, so the next event re-seeds. A fresh tracker
                    // is obtained on the next touch.
                    activePointerId2 = MotionEvent.INVALID_POINTER_ID;
                    lastTouchY = -1;

                    // Return a VelocityTracker object back to be re-used by
                    // others.
                    velocityTracker.recycle();
                    velocityTracker = null;
                    break;
            }
        }

        // The superclass always receives the event, so none of this logic consumes touches.
        return super.onTouchEvent(ev);
    }

    /**
     * Returns -1 for a pointer that is absent from the event. As a side effect it clears
     * activePointerId2, so later events fall back to getY().
     */
    private int findPointerIndex(MotionEvent ev, int pointerId2) {
        int activePointerIndex = MotionEventCompat.findPointerIndex(ev,
                pointerId2);
        if (activePointerIndex == -1) {
            activePointerId2 = MotionEvent.INVALID_POINTER_ID;
        }
        return activePointerIndex;
    }

    /**
     * Maps the header's top offset to a 0..1 scale, (top + height) / height, clamped. For example,
     * height 100 and top -40 give 0.6. The header then scales from its top center with alpha 0.3 +
     * 0.7 × 0.6 = 0.72.
     */
    private void updatePinnedHeader(int top) {
        float transValue = (float) (top + pinnedHeader.getMeasuredHeight())
                / pinnedHeader.getMeasuredHeight();

        float value;
        if (transValue > 1) {
            value = 1;
        } else if (transValue < 0) {
            value = 0;
        } else {
            value = transValue;
        }

        ViewHelper.setPivotX(pinnedHeader,
                pinnedHeader.getMeasuredWidth() * 0.5f);
        ViewHelper.setPivotY(pinnedHeader, 0f);
        ViewHelper.setScaleX(pinnedHeader, value);
        ViewHelper.setScaleY(pinnedHeader, value);
        ViewHelper.setAlpha(pinnedHeader, 0.3f + 0.7f * value);

        if (pinnedPositionChangeListener != null) {
            pinnedPositionChangeListener.OnPinnedPositionChange(value);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // While hiding, each draw requests another, so redraws continue until the state changes.
        if (scrollBarState == SCROLLBAR_STATE_HIDING) {
            postInvalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        measureWidthSpec = widthMeasureSpec;
        measureHeightSpec = heightMeasureSpec;

        // The panel is measured with the list's own specs, and only once an adapter is set.
        if (scrollBarPanel != null && getAdapter() != null) {
            measureChild(scrollBarPanel, widthMeasureSpec, heightMeasureSpec);
        }

        if (pinnedHeader != null) {
            measureChild(pinnedHeader, widthMeasureSpec, heightMeasureSpec);
            // When the superclass margins headerUpdateMargin and headerMinMargin are equal and
            // nonzero, the update margin is replaced by the pinned header's measured height.
            if (headerUpdateMargin == headerMinMargin && headerMinMargin != 0) {
                headerUpdateMargin = pinnedHeader.getMeasuredHeight();
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (scrollBarPanel != null) {
            int left = 0 + getMeasuredWidth() - scrollBarPanel.getMeasuredWidth();
            // Re-applies the top stored by onScroll. The panel is not a child, so the framework's
            // layout pass never positions it.
            scrollBarPanel.layout(left, scrollBarPanelTop, left + scrollBarPanel.getMeasuredWidth(),
                    scrollBarPanelTop + scrollBarPanel.getMeasuredHeight());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // Drawn after the rows so that it appears above them, and only when VISIBLE.
        if (scrollBarPanel != null && scrollBarPanel.getVisibility() == View.VISIBLE) {
            drawChild(canvas, scrollBarPanel, getDrawingTime());
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Drops the pending panel task so it does not run after detachment.
        handler2.removeCallbacks(hideScrollBarRunnable);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);

        // If the list becomes empty while the panel shows, the pending task is replaced by one
        // 1500 ms out. onTouchEvent would not repost it, because that path needs a non-empty
        // adapter.
        if ((adapter == null || adapter.isEmpty())
                && scrollBarState == SCROLLBAR_STATE_VISIBLE
                && scrollBarPanel != null) {
            handler2.removeCallbacks(hideScrollBarRunnable);

            handler2.postAtTime(hideScrollBarRunnable,
                    AnimationUtils.currentAnimationTimeMillis() + 1500);
        }
    }

    public void setOnScrollEventListener(ScrollCallbacks listener) {
        scrollEventListener = listener;
    }

}
