/*
 * Frame that sees every touch before its children do, in order to manage a NoteListAdapter's
 * expanded item and to detect a rightward fling. On ACTION_DOWN it collapses the expanded item and
 * swallows the touch if the finger lands outside that item. On ACTION_UP or ACTION_CANCEL it
 * collapses whatever is expanded, then checks the gesture for a slide to report to the
 * SlideDetectListener.
 */
package com.baidu.lifenote.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.baidu.lifenote.ui.adapter.NoteListAdapter;

public class TouchDetectView extends FrameLayout {

    public static final String TAG = TouchDetectView.class.getSimpleName();

    private NoteListAdapter adapter;

    public void setAdapter(NoteListAdapter adapter) {
        this.adapter = adapter;
    }

    private int touchedPosition;

    private Rect visibleRect = new Rect();

    private int downX;

    private int downY;

    private SlideDetectListener slideDetectListener;

    public void setOnSlideDetectListener(SlideDetectListener listener) {
        this.slideDetectListener = listener;
    }

    /**
     * The velocity tracker for touch events.
     */
    private VelocityTracker velocityTracker;

    /**
     * The minimum and maximum fling velocities taken from the view configuration.
     */
    private int minFlingVelocity;

    private int maxFlingVelocity;

    public TouchDetectView(Context context) {
        this(context, null);
    }

    public TouchDetectView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TouchDetectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        ViewConfiguration vc = ViewConfiguration.get(context);
        minFlingVelocity = vc.getScaledMinimumFlingVelocity();
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        final int x = (int) ev.getRawX();
        final int y = (int) ev.getRawY();

        if (slideDetectListener != null) {
            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
            }
            velocityTracker.addMovement(ev);
        }

        if (adapter != null) {
            switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                downX = x;
                downY = y;
                // Records which item was expanded when the gesture started; a negative value means
                // none, and the up handler relies on it.
                touchedPosition = adapter.getExpandedPosition();
                if (touchedPosition >= 0) {
                    View touchedView = adapter.findExpandedView(touchedPosition);
                    if (touchedView != null) {
                        touchedView.getGlobalVisibleRect(visibleRect);
                        if (!visibleRect.contains(x, y)) {
                            // 点击位置不在当前展开item区域内，则直接收起
                            adapter.collapse(touchedPosition);
                            // Returning true without calling super keeps the children from
                            // receiving this down event, so the tap only collapses the item.
                            return true;
                        }
                    }
                }
            }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (touchedPosition >= 0) {
                    int expandedPosition = adapter.getExpandedPosition();
                    if (expandedPosition >= 0) {
                        // Even a tap inside the expanded item collapses it on release; if a
                        // different item became expanded during the gesture, all items are
                        // collapsed and the list redrawn.
                        if (touchedPosition == expandedPosition) {
                            adapter.collapse(expandedPosition);
                        } else {
                            // 收起所有item，并重新展现
                            adapter.collapseAll();
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                // 识别向右的滑动事件
                if (slideDetectListener != null) {
                    // A slide counts only if it moves right, more horizontally than vertically,
                    // and farther than 30 percent of this view's width; on a 720 px wide view that
                    // means more than 216 px.
                    if (x > downX) {
                        if (Math.abs(downX - x) > Math.abs(downY - y)) {
                            if (Math.abs(downX - x) > Math.round(getWidth() * 0.3f)) {
                                VelocityTracker velocityTracker = this.velocityTracker;
                                // Units of 1000 give pixels per second, capped at the configured
                                // maximum; the X velocity must then be positive and above the
                                // minimum fling speed.
                                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                                int velocity = (int) velocityTracker.getXVelocity();

                                if (velocity > 0) {
                                    if (Math.abs(velocity) > minFlingVelocity) {
                                        slideDetectListener.onSlideDetect();
                                    }
                                }
                            }
                        }
                    }
                }
                // The tracker is released at the end of each gesture and obtained again on the
                // next event.
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
            }
                break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
