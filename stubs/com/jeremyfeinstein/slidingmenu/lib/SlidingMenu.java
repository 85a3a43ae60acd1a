/*
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib), written
 * from this project's calls. A view holding the menu behind and the activity's content above it.
 * Opening slides the content to the right (translationX) until only the behind offset of it shows;
 * the menu is faded by the fade degree while it is covered and a shadow is drawn along the
 * content's left edge. It opens and closes from code (showMenu, showContent, toggle) and, while
 * sliding is enabled and the touch mode is TOUCHMODE_FULLSCREEN, by dragging the content sideways.
 * A tap on the visible strip of content closes an open menu. Listeners: OnOpenListener when it
 * starts opening, OnOpenedListener when it is fully open, OnCloseListener when it starts closing.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

public class SlidingMenu extends ViewGroup {

    /** The content can be dragged from anywhere on it. */
    public static final int TOUCHMODE_FULLSCREEN = 1;

    /** attachToActivity: the activity's content view slides, its window decor stays. */
    public static final int SLIDING_CONTENT = 1;

    private static final int MAX_DURATION = 250;

    /** Called when the menu starts opening. */
    public interface OnOpenListener {

        void onOpen();
    }

    /** Called when the menu is fully open. */
    public interface OnOpenedListener {

        void onOpened();
    }

    /** Called when the menu starts closing. */
    public interface OnCloseListener {

        void onClose();
    }

    private final FrameLayout behind;

    private final FrameLayout above;

    private final Paint fadePaint = new Paint();

    private final int touchSlop;

    private final int minFlingVelocity;

    private int touchModeAbove = TOUCHMODE_FULLSCREEN;

    private int shadowWidth;

    private Drawable shadow;

    private int behindOffset;

    private float fadeDegree;

    private boolean slidingEnabled = true;

    private OnOpenListener openListener;

    private OnOpenedListener openedListener;

    private OnCloseListener closeListener;

    /** Where the content is: 0 closed, getMenuWidth() open. */
    private float offset;

    /** The state the menu is in or moving to. */
    private boolean menuOpen;

    private ValueAnimator animator;

    private float downX;

    private float downY;

    private float downOffset;

    private boolean dragging;

    private boolean tapToClose;

    private VelocityTracker velocityTracker;

    public SlidingMenu(Context context) {
        super(context);
        behind = new FrameLayout(context);
        above = new FrameLayout(context);
        behind.setVisibility(View.INVISIBLE);
        addView(behind);
        addView(above);
        setWillNotDraw(false);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 4;
    }

    public void setTouchModeAbove(int mode) {
        // Only TOUCHMODE_FULLSCREEN lets the content be dragged in this stub, and any other value
        // turns dragging off. In the real library, TOUCHMODE_MARGIN still allows a drag that
        // starts in a strip along the content's edge.
        touchModeAbove = mode;
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    public void setShadowDrawable(int resId) {
        shadow = getResources().getDrawable(resId);
        invalidate();
    }

    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        requestLayout();
    }

    public void setFadeDegree(float degree) {
        fadeDegree = degree;
        invalidate();
    }

    /** Moves the activity's content view into this menu and puts the menu in its place. */
    public void attachToActivity(Activity activity, int slideStyle) {
        // This stub ignores slideStyle and always moves the activity's content view, as
        // SLIDING_CONTENT does. In the real library, SLIDING_WINDOW moves the window's decor child
        // instead, so the action bar slides too.
        ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
        while (contentParent.getChildCount() > 0) {
            View child = contentParent.getChildAt(0);
            contentParent.removeViewAt(0);
            above.addView(child);
        }
        contentParent.addView(this, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setMenu(View menu) {
        behind.removeAllViews();
        behind.addView(menu, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setOnOpenListener(OnOpenListener listener) {
        openListener = listener;
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        openedListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        closeListener = listener;
    }

    /** Whether the content can be dragged; the menu still opens and closes from code. */
    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
        if (!enabled && dragging) {
            dragging = false;
            slideTo(menuOpen, true);
        }
    }

    public void showContent() {
        showContent(true);
    }

    public void showContent(boolean animate) {
        slideTo(false, animate);
    }

    public void showMenu(boolean animate) {
        slideTo(true, animate);
    }

    public void toggle() {
        slideTo(!menuOpen, true);
    }

    public boolean isMenuShowing() {
        return menuOpen;
    }

    private int getMenuWidth() {
        int width = getWidth() - behindOffset;
        return width > 0 ? width : getWidth();
    }

    private void slideTo(boolean open, boolean animate) {
        boolean wasOpen = menuOpen;
        menuOpen = open;
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (open && !wasOpen && openListener != null) {
            openListener.onOpen();
        } else if (!open && wasOpen && closeListener != null) {
            closeListener.onClose();
        }
        final float target = open ? getMenuWidth() : 0;
        if (!animate || getWidth() == 0 || offset == target) {
            setOffset(target);
            settled();
            return;
        }
        int duration = (int) (MAX_DURATION * Math.abs(target - offset) / getMenuWidth());
        final ValueAnimator slide = ValueAnimator.ofFloat(offset, target);
        slide.setDuration(Math.max(duration, 1));
        slide.setInterpolator(new DecelerateInterpolator());
        slide.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Float) animation.getAnimatedValue());
            }
        });
        slide.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled && animator == slide) {
                    animator = null;
                    setOffset(target);
                    settled();
                }
            }
        });
        animator = slide;
        slide.start();
    }

    /** The content has stopped at the state menuOpen names. */
    private void settled() {
        if (menuOpen) {
            if (openedListener != null) {
                openedListener.onOpened();
            }
        } else {
            behind.setVisibility(View.INVISIBLE);
        }
    }

    private void setOffset(float value) {
        offset = value;
        above.setTranslationX(value);
        if (value > 0) {
            behind.setVisibility(View.VISIBLE);
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        int menuWidth = width - behindOffset > 0 ? width - behindOffset : width;
        behind.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        above.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        behind.layout(0, 0, behind.getMeasuredWidth(), behind.getMeasuredHeight());
        above.layout(0, 0, above.getMeasuredWidth(), above.getMeasuredHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (animator == null && !dragging) {
            setOffset(menuOpen ? getMenuWidth() : 0);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (offset <= 0) {
            return;
        }
        int left = (int) offset;
        if (fadeDegree > 0) {
            float fraction = offset / getMenuWidth();
            fadePaint.setColor(0xFF000000);
            fadePaint.setAlpha((int) (255 * fadeDegree * (1 - Math.min(fraction, 1f))));
            canvas.drawRect(0, 0, left, getHeight(), fadePaint);
        }
        if (shadow != null && shadowWidth > 0) {
            shadow.setBounds(left - shadowWidth, 0, left, getHeight());
            shadow.draw(canvas);
        }
    }

    private boolean canDrag() {
        return slidingEnabled && touchModeAbove == TOUCHMODE_FULLSCREEN;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                downOffset = offset;
                dragging = false;
                // a touch on the strip of content beside an open menu belongs to the menu
                tapToClose = menuOpen && ev.getX() >= offset;
                if (tapToClose) {
                    startTracking(ev);
                }
                return tapToClose;
            case MotionEvent.ACTION_MOVE:
                if (startsDrag(ev)) {
                    startTracking(ev);
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    private boolean startsDrag(MotionEvent ev) {
        if (!canDrag() || animator != null) {
            return false;
        }
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        if (Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(dy)) {
            return false;
        }
        if ((dx > 0 && !menuOpen) || (dx < 0 && menuOpen)) {
            dragging = true;
            downX = ev.getX();
            downOffset = offset;
            if (!menuOpen) {
                behind.setVisibility(View.VISIBLE);
            }
            return true;
        }
        return false;
    }

    private void startTracking(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (velocityTracker != null) {
            velocityTracker.addMovement(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return tapToClose || dragging;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && !startsDrag(ev)) {
                    return tapToClose;
                }
                float value = downOffset + ev.getX() - downX;
                setOffset(Math.max(0, Math.min(getMenuWidth(), value)));
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    float velocity = 0;
                    if (velocityTracker != null) {
                        velocityTracker.computeCurrentVelocity(1000);
                        velocity = velocityTracker.getXVelocity();
                    }
                    boolean open;
                    if (Math.abs(velocity) > minFlingVelocity) {
                        open = velocity > 0;
                    } else {
                        open = offset > getMenuWidth() / 2f;
                    }
                    slideTo(open, true);
                } else if (tapToClose) {
                    slideTo(false, true);
                }
                tapToClose = false;
                recycleTracker();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    slideTo(menuOpen, true);
                }
                tapToClose = false;
                recycleTracker();
                return true;
            default:
                return dragging || tapToClose;
        }
    }

    private void recycleTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }
}
