/*
 * Hosts a horizontally sliding panel whose scroll offset runs from 0 (open) to -contentWidth
 * (closed). The offset moves either by a Scroller animation or by a horizontal finger drag.
 * onInterceptTouchEvent claims a gesture once it moves sideways past the paging slop. onTouchEvent
 * then follows the drag, clamps the offset, and on release picks open or closed from the fling
 * velocity or the halfway point. Every offset change passes through scrollTo, which reports it to
 * the ActionCallback. Touches that begin inside the view given to initData are forwarded to it as
 * well, and initData must run first because the animated paths divide by contentWidth.
 */
package com.baidu.lifenote.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Interpolator;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.NoteLog;

public class CreateBarSlidingDrawer extends RelativeLayout {
    private static final String logTag = CreateBarSlidingDrawer.class.getSimpleName();
    /**
     * Shared by every instance; the Scroller built in init uses it to shape all animated moves.
     */
    private static final Interpolator scrollInterpolator = new QuinticOutInterpolator();

    /**
     * dragState only takes these two values; DRAG means this view owns the current gesture and
     * moves the panel with it.
     */
    private static final int DRAG_STATE_NONE = 0;
    private static final int DRAG_STATE_DRAG = 1;
    private static final int INVALID_POINTER = -1;

    private int dragState = DRAG_STATE_NONE;

    /**
     * Last coordinates of the active pointer; x advances while dragging, while y stays at the down
     * point for the slope test.
     */
    private float lastMotionX;
    private float lastMotionY;
    /**
     * Id, not index, of the pointer driving the drag; reset to INVALID_POINTER on up or cancel, or
     * when the pointer is missing from an event.
     */
    private int activePointerId = INVALID_POINTER;

    /**
     * Obtained lazily on the first touch event and recycled on up or cancel, so it lives for one
     * gesture at a time.
     */
    private VelocityTracker velocityTracker;
    /**
     * Paging slop in pixels; sideways travel must exceed it before a drag starts.
     */
    private int touchSlop;

    private int maxFlingVelocity;

    private Scroller scroller;

    /**
     * Width in pixels of the span the panel slides; -contentWidth is the closed offset.
     */
    private int contentWidth;
    /**
     * Reused for each hit test so dispatchToCreateView allocates no Rect.
     */
    private Rect createViewRect = new Rect();
    private View createView;
    /**
     * True from a down inside createView until up, cancel or the start of a drag; gates which
     * later events are forwarded.
     */
    private boolean createViewTouched;

    /**
     * Told every new offset through onActionAt, plus onCancel on reaching 0 and onAction on
     * reaching -contentWidth.
     */
    private ActionCallback scrollListener;

    public void setOnScrollListener(ActionCallback l) {
        scrollListener = l;
    }

    public CreateBarSlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        scroller = new Scroller(getContext(), scrollInterpolator);

        final ViewConfiguration configuration = ViewConfiguration.get(getContext());
        touchSlop = configuration.getScaledPagingTouchSlop();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    /**
     * Must be called before any animated open or close; width is the closed distance and view is
     * the target for forwarded touches.
     */
    public void initData(int width, View view) {
        contentWidth = width;
        createView = view;
    }

    /**
     * Runs only when no animation is active, and animates to -contentWidth over a fixed 500 ms.
     * startScroll takes a delta, so with width 300 at offset 0 the delta is -300.
     */
    public void guideAnim() {
        if (scroller.isFinished()) {
            final int from = getScrollX();
            final int to = (-contentWidth) - from;
            invalidate();
            final int duration = 500;
            awakenScrollBars(duration);
            scroller.startScroll(from, 0, to, 0, duration);
            invalidate();
        }
    }

    /**
     * With anim, the duration scales with the share of the width left to travel: width 300 at
     * offset -150 gives delta -150 and -150*500/-300 = 250 ms, and an already closed panel gives 0
     * ms. Without anim it jumps, and scrollTo still notifies the listener.
     */
    public void closeContent(boolean anim) {
        if (anim) {
            int from = getScrollX();
            int to = (-contentWidth) - from;
            final int duration = to * 500 / (-contentWidth);

            awakenScrollBars(duration);
            scroller.startScroll(from, 0, to, 0, duration);
            invalidate();
        } else {
            scrollTo((-contentWidth), 0);
            invalidate();
        }
    }

    /**
     * Mirror of closeContent toward offset 0: width 300 at offset -150 gives delta 150 and
     * 150*500/300 = 250 ms.
     */
    public void openContent(boolean anim) {
        if (anim) {
            int from = getScrollX();
            int to = 0 - from;
            final int duration = to * 500 / (contentWidth);
            awakenScrollBars(duration);
            scroller.startScroll(from, 0, to, 0, duration);
            invalidate();
        } else {
            scrollTo(0, 0);
            invalidate();
        }
    }

    /**
     * Ignored while an animation runs; an offset of 0 or above counts as open and is closed, and
     * any other offset is opened.
     */
    public void toggleContent() {
        if (scroller.isFinished()) {
            if (getScrollX() >= 0) {
                closeContent(true);
            } else {
                openContent(true);
            }
        }
    }

    /**
     * abortAnimation does not move the view, so the panel stays where the last computeScroll frame
     * put it. The answer reflects that stopped position, and the animation does not resume.
     */
    public boolean isOpened() {
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }
        return getScrollX() >= 0;
    }

    /**
     * Drags, animation frames and direct jumps all change the offset through here. The endpoint
     * callbacks test exact equality, so every call that lands on 0 or -contentWidth fires them
     * again.
     */
    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);

        if (scrollListener != null) {
            scrollListener.onActionAt(x);

            if (x == 0) {
                scrollListener.onCancel();
            } else if (x == -contentWidth) {
                scrollListener.onAction();
            }
        }
    }

    /**
     * Called by the framework while drawing; each step applies the Scroller's current x and
     * invalidates to request another frame until computeScrollOffset reports the end.
     */
    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            invalidate();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (Config.enabled) {
            NoteLog.debug(logTag, "onInterceptTouchEvent action= " + ev.getAction() + ", x= " + ev.getX() + ", y= " + ev.getY());
        }

        final int action = ev.getAction() & MotionEventCompat.ACTION_MASK;

        // Once dragging, moves are claimed at once, so the child gets a cancel and onTouchEvent
        // takes over.
        if (action == MotionEvent.ACTION_MOVE && dragState != DRAG_STATE_NONE) {
            return true;
        }

        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);

        // During down and move the parent is asked not to steal the gesture; any other action
        // hands control back to it.
        ViewParent parent = getParent();
        if (parent != null) {
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                parent.requestDisallowInterceptTouchEvent(true);
            } else {
                parent.requestDisallowInterceptTouchEvent(false);
            }
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                final int pointerIndex = MotionEventCompat.getActionIndex(ev);

                activePointerId = MotionEventCompat.getPointerId(ev, pointerIndex);
                if (activePointerId == INVALID_POINTER) {
                    break;
                }

                lastMotionX = MotionEventCompat.getX(ev, pointerIndex);
                lastMotionY = MotionEventCompat.getY(ev, pointerIndex);

                // A down while an animation is still running is claimed straight away so the
                // finger can catch the moving panel.
                dragState = scroller.isFinished() ? DRAG_STATE_NONE : DRAG_STATE_DRAG;

                break;
            }
            case MotionEvent.ACTION_MOVE: {
                final int activePointerId = this.activePointerId;
                final int pointerIndex = findActivePointerIndex(ev, activePointerId);
                if (activePointerId == INVALID_POINTER || pointerIndex == -1) {
                    break;
                }

                final float x = MotionEventCompat.getX(ev, pointerIndex);
                final float y = MotionEventCompat.getY(ev, pointerIndex);
                final int xDiff = (int) Math.abs(x - lastMotionX);
                final int yDiff = (int) Math.abs(y - lastMotionY);
                // A drag starts only when sideways travel from the down point exceeds the slop and
                // beats vertical travel. With slop 16, dx 20 and dy 5 start a drag, while dx 20
                // and dy 25 do not.
                if (xDiff > touchSlop && xDiff > yDiff) {
                    dragState = DRAG_STATE_DRAG;
                    lastMotionX = x;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                dragState = DRAG_STATE_NONE;
                activePointerId = INVALID_POINTER;

                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }

                break;
            }
            case MotionEventCompat.ACTION_POINTER_UP: {
                handlePointerUp(ev);
                break;
            }
        }

        // True whenever a drag is in progress, which routes the rest of the gesture to
        // onTouchEvent.
        return dragState != DRAG_STATE_NONE;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Stays true, so this view keeps the gesture; only a move whose pointer cannot be found
        // returns false.
        boolean handled = true;
        if (Config.enabled) {
            NoteLog.debug(logTag, "onTouchEvent action= " + ev.getAction() + ", x= " + ev.getX() + ", y= " + ev.getY());
        }

        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);

        final int actionMask = ev.getAction();

        ViewParent parent = getParent();
        if (parent != null) {
            if ((actionMask == MotionEvent.ACTION_DOWN) || (actionMask == MotionEvent.ACTION_MOVE)) {
                parent.requestDisallowInterceptTouchEvent(true);
            } else {
                parent.requestDisallowInterceptTouchEvent(false);
            }
        }

        switch (actionMask & MotionEventCompat.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // A down stops any running animation so the panel stays under the finger.
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }

                final int pointerIndex = MotionEventCompat.getActionIndex(ev);

                activePointerId = MotionEventCompat.getPointerId(ev, pointerIndex);

                if (activePointerId == INVALID_POINTER) {
                    break;
                }

                lastMotionX = MotionEventCompat.getX(ev, pointerIndex);
                lastMotionY = MotionEventCompat.getY(ev, pointerIndex);

                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Same slope and slop test as onInterceptTouchEvent, for gestures that reach here
                // without being intercepted.
                if (dragState != DRAG_STATE_DRAG) {
                    final int activePointerId = this.activePointerId;
                    final int pointerIndex = findActivePointerIndex(ev, activePointerId);
                    if (activePointerId == INVALID_POINTER || pointerIndex == -1) {
                        return false;
                    }

                    final float x = MotionEventCompat.getX(ev, pointerIndex);
                    final float y = MotionEventCompat.getY(ev, pointerIndex);
                    final int xDiff = (int) Math.abs(x - lastMotionX);
                    final int yDiff = (int) Math.abs(y - lastMotionY);
                    if (xDiff > touchSlop && xDiff > yDiff) {
                        dragState = DRAG_STATE_DRAG;
                        lastMotionX = x;
                    }
                }

                // Only scroll if we're in the drag state.
                if (dragState == DRAG_STATE_DRAG) {
                    // Scroll to follow the motion event
                    final int activePointerIndex = findActivePointerIndex(ev, activePointerId);
                    if (activePointerId == INVALID_POINTER) {
                        break;
                    }

                    final float x = MotionEventCompat.getX(ev, activePointerIndex);
                    // deltaX is positive when the finger moves left, which raises the offset
                    // toward 0 (opening); moving right lowers it toward -contentWidth. Only whole
                    // pixels are applied and the fraction is carried in lastMotionX: last 100.0
                    // and x 97.4 give deltaX 2.6, dx 2 and lastMotionX 98.0.
                    final float deltaX = lastMotionX - x;
                    lastMotionX = x + deltaX - (int) deltaX;
                    final int dx = (int) deltaX;
                    if (dx != 0) {
                        int scrollX = getScrollX();
                        // Pushing further past an end does nothing; any other move is clamped into
                        // the range -contentWidth to 0.
                        if ((scrollX >= 0 && dx > 0) || (scrollX <= -contentWidth && dx < 0)) {
                            break;
                        }

                        scrollX += dx;
                        if (scrollX > 0) {
                            scrollX = 0;
                        } else if (scrollX < -contentWidth) {
                            scrollX = -contentWidth;
                        }
                        scrollTo(scrollX, 0);
                        postInvalidate();
                    } else {
                        awakenScrollBars();
                    }
                }

                break;
            }
            case MotionEvent.ACTION_UP: {
                if (dragState == DRAG_STATE_DRAG) {
                    final VelocityTracker velocityTracker = this.velocityTracker;
                    // Velocity is in pixels per second, capped at the system maximum fling
                    // velocity; a positive value means the finger moved right, the closing
                    // direction.
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    int initialVelocity = (int) velocityTracker.getXVelocity();
                    // A fast fling decides regardless of position, and a slower release settles by
                    // the halfway point. With width 300, an offset below -150 closes and -150 or
                    // above opens.
                    if (initialVelocity > 600) {
                        closeContent(true);
                    } else if (initialVelocity < -600) {
                        openContent(true);
                    } else if (getScrollX() < -(contentWidth >> 1)) {
                        closeContent(true);
                    } else {
                        openContent(true);
                    }
                }
                // No matter what flying result, please reset drag state.
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }

                dragState = DRAG_STATE_NONE;
                activePointerId = INVALID_POINTER;

                break;
            }
            case MotionEvent.ACTION_CANCEL:
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                dragState = DRAG_STATE_NONE;
                activePointerId = INVALID_POINTER;
                break;
            // A new finger takes over as the active pointer, and lastMotionX is reset to it so the
            // panel does not jump.
            case MotionEventCompat.ACTION_POINTER_DOWN: {
                final int pointerIndex = MotionEventCompat.getActionIndex(ev);
                lastMotionX = MotionEventCompat.getX(ev, pointerIndex);
                activePointerId = MotionEventCompat.getPointerId(ev, pointerIndex);
                break;
            }
            // handlePointerUp may switch pointers, so lastMotionX is read again from whichever
            // pointer is now active.
            case MotionEventCompat.ACTION_POINTER_UP:
                handlePointerUp(ev);
                final int pointerIndex = findActivePointerIndex(ev, activePointerId);
                if (activePointerId == INVALID_POINTER) {
                    break;
                }
                lastMotionX = MotionEventCompat.getX(ev, pointerIndex);
                break;
        }

        // Forward the touch to the create bar's add view.
        if (createView != null) {
            dispatchToCreateView(ev);
        }

        return handled;
    }

    /**
     * Forwards the gesture to createView only when its down lands inside createView's hit rect.
     * The hit rect is in the coordinates of createView's parent, and adding this view's left and
     * top puts the touch in this view's parent's coordinates, so the test lines up when both views
     * share a parent.
     */
    private void dispatchToCreateView(MotionEvent ev) {
        Rect rect = createViewRect;
        createView.getHitRect(rect);

        int x = (int) ev.getX() + getLeft();
        int y = (int) (ev.getY() + getTop());
        if (Config.enabled) {
            NoteLog.debug(logTag, "mCreateView rect: " + rect + ", nx = " + x + ", ny = " + y);
        }

        final int action = ev.getAction() & MotionEventCompat.ACTION_MASK;
        if (action == MotionEvent.ACTION_DOWN) {
            if (!rect.contains(x, y)) {
                return;
            }
            if (Config.enabled) {
                NoteLog.debug(logTag, "mCreateView contains");
            }
            createViewTouched = true;
        } else {
            if (!createViewTouched) {
                return;
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                createViewTouched = false;
            }
        }

        // A copy is forwarded and then recycled here; offsetting by this view's position minus the
        // rect's corner makes the coordinates local to createView.
        MotionEvent newEvent = MotionEvent.obtain(ev);
        newEvent.offsetLocation(getLeft() - rect.left, getTop() - rect.top);

        // Once the panel drag has started, createView gets a cancel instead of the move and no
        // further events from this gesture.
        if (action == MotionEvent.ACTION_MOVE && dragState == DRAG_STATE_DRAG) {
            newEvent.setAction(MotionEvent.ACTION_CANCEL);
            createViewTouched = false;
        }

        if (Config.enabled) {
            NoteLog.debug(logTag, "mCreateView newEvent action= " + newEvent.getAction() + ", x= " + newEvent.getX() + ", y= " + newEvent.getY());
        }
        // A ViewGroup gets dispatchTouchEvent so its own children can receive the touch; a plain
        // view gets onTouchEvent directly.
        if (createView instanceof ViewGroup) {
            ((ViewGroup) createView).dispatchTouchEvent(newEvent);
        } else {
            createView.onTouchEvent(newEvent);
        }
        newEvent.recycle();
    }

    /**
     * Returns the pointer's index in this event, or -1. On -1 the active pointer is also
     * forgotten, so tracking stops until the next down or pointer down.
     */
    private int findActivePointerIndex(MotionEvent ev, final int activePointerId) {
        final int pointerIndex = MotionEventCompat.findPointerIndex(ev, activePointerId);
        if (pointerIndex == -1) {
            this.activePointerId = INVALID_POINTER;
        }
        return pointerIndex;
    }

    /**
     * When the lifted pointer is the active one, the other of the first two pointers takes over.
     * The velocity history is cleared so the lifted finger's motion does not skew the fling.
     */
    private void handlePointerUp(MotionEvent ev) {
        final int pointerIndex = MotionEventCompat.getActionIndex(ev);
        final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);
        if (pointerId == activePointerId) {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            lastMotionX = MotionEventCompat.getX(ev, newPointerIndex);
            activePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
            if (velocityTracker != null) {
                velocityTracker.clear();
            }
        }
    }
}
