/*
 * Lets a vertical swipe toggle a panel between open and closed, animated through an int value
 * running between 0 and -maxFlingDistance. dispatchTouchEvent inspects each gesture before the
 * children see it. handleMove starts a drag on a vertical move past the paging slop in the
 * direction that would change state, or blocks the gesture on a sideways move while closed. On
 * release, a drag longer than flingThreshold starts animateContent. While animating or blocked,
 * events pass through untouched, and until setScrollView is called the layout behaves like a plain
 * RelativeLayout.
 */
package com.baidu.lifenote.ui.widget;

import com.nineoldandroids.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewConfigurationCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.animation.Interpolator;
import android.widget.RelativeLayout;

import com.baidu.lifenote.common.NoteLog;

public class CustomRelativeLayout extends RelativeLayout {
    /**
     * The open state decides the swipe direction: only an upward swipe counts while open, and only
     * a downward one while closed.
     */
    boolean isOpen = true;
    CustomScrollView scrollView;

    /**
     * Set when animateContent starts and not cleared anywhere in this class; while it is set,
     * dispatchTouchEvent passes every event straight through.
     */
    boolean isAnimating = false;
    private boolean isDragging;
    private int touchSlop;
    private VelocityTracker velocityTracker;

    private float downY;
    private float lastX;
    private float lastY;
    private int activePointerId = -1;

    private int maxFlingDistance;
    private Interpolator animInterpolator = new QuinticEaseOutInterpolator(this);
    /**
     * Set by a sideways move while closed; the rest of that gesture goes to the children until up
     * or cancel.
     */
    private boolean isTouchBlocked = false;
    /**
     * 25 dp in pixels, e.g. 50 at density 2; a drag's total vertical travel must exceed it to
     * change state.
     */
    private int flingThreshold;

    public CustomRelativeLayout(Context context) {
        this(context, null);
    }

    public CustomRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomRelativeLayout(Context context, AttributeSet attrs, int defStyleAttrs) {
        super(context, attrs, defStyleAttrs);
        init(context);
    }

    private void init(Context context) {
        touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(ViewConfiguration.get(context));
        flingThreshold = (int) (25 * context.getResources().getDisplayMetrics().density);
    }

    public void setScrollView(CustomScrollView scrollView) {
        this.scrollView = scrollView;
    }

    /**
     * Distance animateContent moves across; with 0 the animation has no travel.
     */
    public void setMaxFlingDistance(int distance) {
        this.maxFlingDistance = distance;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean result = true;

        if (scrollView == null) {
            return super.dispatchTouchEvent(event);
        }

        if (isAnimating || isTouchBlocked) {
            NoteLog.debug("CustomRelativeLayout", "this touch not allowed " + isTouchBlocked);
            result = super.dispatchTouchEvent(event);
            int blockedAction = event.getAction() & MotionEvent.ACTION_MASK;
            if (blockedAction == MotionEvent.ACTION_UP || blockedAction == MotionEvent.ACTION_CANCEL) {
                isTouchBlocked = false;
            }
        } else {
            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
            }

            velocityTracker.addMovement(event);
                
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    final int pointerIndex = MotionEventCompat.getActionIndex(event);
                    activePointerId = MotionEventCompat.getPointerId(event, pointerIndex);
                    if (activePointerId == -1) {
                        break;
                    }

                    downY = lastY = MotionEventCompat.getY(event, pointerIndex);
                    lastX = MotionEventCompat.getX(event, pointerIndex);

                    if (isTouchInScrollRange(event)) {
                        isDragging = false;
                        isTouchBlocked = false;
                    }

                    // While open, the down is consumed and not passed to the children; while
                    // closed it is forwarded.
                    if (isOpen) {
                        return result;
                    }

                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // Until a drag starts, each move is tested: a blocked gesture goes to the
                    // children, and while open the move is consumed. Once dragging, every move is
                    // consumed.
                    if (!isDragging) {
                        handleMove(event);
                        if (isTouchBlocked) {
                            return super.dispatchTouchEvent(event);
                        }

                        if (isOpen) {
                            return result;
                        }
                    } else {
                        return result;
                    }

                    break;
                }
                case MotionEvent.ACTION_UP: {
                    if (isDragging) {
                        final int activePointerIndex = findActivePointerIndex(event, activePointerId);
                        if (activePointerIndex != -1) {
                            float y = MotionEventCompat.getY(event, activePointerIndex);
                            // Travel is measured from the down point. With threshold 50, an open
                            // panel moved up 80 px closes, and a closed panel moved down as far
                            // opens. Travel against the current state changes nothing.
                            int totalDelta = (int) (y - downY);
                            if (Math.abs(totalDelta) > flingThreshold) {
                                if (isOpen && totalDelta < 0) {
                                    animateContent(false);
                                } else if (!isOpen && totalDelta > 0) {
                                    animateContent(true);
                                }
                            }
                            NoteLog.debug("CustomRelativeLayout", "touch up and scroll deltaY = " + totalDelta + " | flingThreshold = " + flingThreshold);
                            resetTouchState();
                        }
                        return result;
                    } else {
                        // A tap or short move while open ends here without reaching the children.
                        if (isOpen) {
                            resetTouchState();
                            return result;
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_CANCEL: {
                    if (isDragging) {
                        NoteLog.debug("CustomRelativeLayout", "touch cancel");
                        resetTouchState();
                    }
                    break;
                }
            }

            result = super.dispatchTouchEvent(event);
        }

        return result;
    }

    /**
     * Closing animates from 0 to -maxFlingDistance and opening runs the reverse, over 500 ms; with
     * distance 200, closing runs 0 to -200. isOpen is not changed here, and the end listener is
     * given the target state.
     */
    private void animateContent(boolean open) {
        int from = 0;
        int to = -maxFlingDistance;
        if (scrollView != null) {
            isAnimating = true;
            ValueAnimator anim = ValueAnimator.ofInt(new int[] { open ? to : from, open ? from : to });
            anim.setDuration(500L);
            anim.setInterpolator(animInterpolator);
            anim.addUpdateListener(new TopMarginUpdater(this));
            anim.addListener(new LayoutAnimationEndListener(this, open));
            anim.start();
        }
    }

    private void startDrag() {
        isDragging = true;
        isTouchBlocked = false;
    }

    private void resetTouchState() {
        isDragging = false;
        isTouchBlocked = false;
        activePointerId = -1;

        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * lastX and lastY stay at the down point until a drag starts, so the slop is measured against
     * all travel so far.
     */
    private void handleMove(MotionEvent ev) {
        final int activePointerId = this.activePointerId;
        final int pointerIndex = findActivePointerIndex(ev, activePointerId);
        if (activePointerId == -1 || pointerIndex == -1) {
            return;
        }

        final float x = MotionEventCompat.getX(ev, pointerIndex);
        final float xDiff = Math.abs(x - lastX);
        final float y = MotionEventCompat.getY(ev, pointerIndex);
        final float yff = y - lastY;
        final float yDiff = Math.abs(yff);
        // A vertical move past the slop starts a drag only toward the other state: down while
        // closed, up while open.
        if (yDiff > touchSlop && yDiff > xDiff) {
            if ((yff > 0 && !isOpen) || (yff < 0 && isOpen)) {
                startDrag();
                lastX = x;
                lastY = y;
            }
        } else if (xDiff > touchSlop) {
            if (!isOpen) {
                isTouchBlocked = true;
            }
        }
    }

    /**
     * Returns the pointer's index or -1, and forgets the active pointer on -1.
     */
    private int findActivePointerIndex(MotionEvent ev, final int activePointerId) {
        final int pointerIndex = MotionEventCompat.findPointerIndex(ev, activePointerId);
        if (pointerIndex == -1) {
            this.activePointerId = -1;
        }
        return pointerIndex;
    }

    /**
     * True only for a touch strictly between the scroll view's top and bottom, and only while open
     * with a positive vertical scroll range, or while closed with the scroll view at its top. The
     * result only decides whether the drag and block flags are cleared on down.
     */
    private boolean isTouchInScrollRange(MotionEvent event) {
        float y = event.getY();
        if (scrollView != null) {
            int top = scrollView.getTop();
            int bottom = scrollView.getBottom();
            if (isOpen) {
                if (scrollView.getVerticalScrollRange() > 0) {
                    return y > top && y < bottom;
                }
            } else if (scrollView.getScrollY() == 0) {
                return y > top && y < bottom;
            }
        }
        return false;
    }
}
