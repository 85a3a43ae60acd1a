/*
 * A vertical ScrollView that paints top and bottom gradient shadows over its content and keeps an
 * external divider view aligned with the child tagged as the profile card. It forwards scroll
 * changes to a listener and feeds each touch to a GestureDetector. When the content holds a child
 * tagged with a NoteTypeCard, onMeasure makes the content at least one card height taller than the
 * viewport, and a released drag snaps to scroll 0 or to that card height. Drag state and release
 * velocity come from ScrollView's private fields read by reflection, giving false or 0 if they
 * cannot be read.
 */
package com.baidu.lifenote.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.baidu.lifenote.R;
import com.baidu.lifenote.common.AppInfoUtil;
import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.NoteLog;
import com.baidu.lifenote.template.ui.NoteTypeCard;

import java.lang.reflect.Field;

/**
 * ScrollView 包含阴影和分割线，可获取滚动条是否滚动，有单击事件。
 */
public class CustomScrollView extends ScrollView {

    private static final String TAG = "CustomScrollView";
    /**
     * Moved by updateDividerPosition through its top margin, so its layout params must be
     * MarginLayoutParams; all divider handling is skipped while this is null.
     */
    private View divider;
    /**
     * Index 0 is the top shadow and index 1 the bottom one; built lazily by updateShadows, and
     * draw paints shadows only while this array is non-null.
     */
    private GradientDrawable shadowDrawables[];
    private int shadowHeight;
    /**
     * Top, center and bottom colours shared by both gradients; the BOTTOM_TOP orientation mirrors
     * them for the lower edge.
     */
    private int shadowColors[];
    private GestureDetector gestureDetector;
    /**
     * Field initializers run before the constructor body, so initGesture always finds this
     * listener already created.
     */
    private GestureDetector.OnGestureListener gestureListener = new SingleTapListener(this);
    DismissListener singleTapListener;
    private ScrollChangeListener scrollListener;

    public CustomScrollView(Context context) {
        this(context, null);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomScrollView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // All three constructors chain into this one, so every instance gets a gesture detector.
        initGesture(context);
    }

    private void initGesture(final Context context) {
        gestureDetector = new GestureDetector(context, gestureListener);
    }

    private void updateShadows() {
        // Builds drawables only once colours and a positive height are both known and none exist
        // yet; a later height change keeps existing drawables, which read shadowHeight at draw
        // time anyway.
        if (shadowColors != null && shadowHeight > 0 && shadowDrawables == null) {
            shadowDrawables = new GradientDrawable[2];
            shadowDrawables[0] = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, shadowColors);
            shadowDrawables[1] = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, shadowColors);
        }
    }

    private void updateDividerPosition() {
        if (divider == null) {
            return;
        }

        ViewGroup contentView = (ViewGroup) getChildAt(0);
        if (contentView == null) {
            return;
        }

        ViewGroup profileCard = (ViewGroup) findProfileCard(contentView);
        if (profileCard == null) {
            return;
        }

        int height = divider.getMeasuredHeight();
        // Card bottom measured from the visible top edge, since getBottom is in content
        // coordinates and scrollY shifts them.
        int top = profileCard.getBottom() - getScrollY();
        // Example with a divider 2 high: card bottom 300 and scrollY 299 give top 1, so topMargin
        // is -1 and the divider ends right at the card's bottom edge; once top reaches 0 or below,
        // the margin stays at -2, just above the viewport.
        if (top < height) {
            if (divider.getVisibility() != View.VISIBLE) {
                divider.setVisibility(View.VISIBLE);
            }

            MarginLayoutParams params = (MarginLayoutParams) divider.getLayoutParams();
            params.topMargin = top > 0 ? top - height : -height;
            divider.setLayoutParams(params);
        } else if (divider.getVisibility() == View.VISIBLE) {
            divider.setVisibility(View.INVISIBLE);
        }
    }

    private View findProfileCard(ViewGroup contentView) {
        View card = null;
        int count = contentView.getChildCount();
        for (int i = 0; i < count; ++i) {
            View child = contentView.getChildAt(i);
            if (child == null) {
                continue;
            }

            // Only a Boolean tag is expected here; the first child tagged true wins.
            Boolean res = (Boolean) child.getTag(R.id.tag_profile_card);
            if (res != null && res) {
                card = child;
                break;
            }
        }
        return card;
    }

    /**
     * 设置分割线，当profile card顶部紧邻边界时，出现一条分割线压在profile card上
     */
    public void setDivider(View divider) {
        this.divider = divider;
    }

    /**
     * 设置阴影颜色
     */
    public void setShadowsColors(int top, int center, int bottom) {
        // Clearing the old drawables lets updateShadows rebuild them with the new colours instead
        // of skipping.
        shadowDrawables = null;
        shadowColors = new int[] {
                top, center, bottom
        };
        updateShadows();
    }

    /**
     * 设置阴影高度
     */
    public void setShadowHeight(int height) {
        shadowHeight = height;
        updateShadows();

    }

    public void setSingleTapListener(DismissListener listener) {
        this.singleTapListener = listener;
    }

    /**
     * 设置滚动监听器
     */
    public void setOnScrollListener(ScrollChangeListener listener) {
        this.scrollListener = listener;
    }

    /**
     * Example: child 1500 high, view 1000 with padding 20 top and bottom gives 540; a child
     * shorter than the padded viewport yields 0.
     */
    public int getVerticalScrollRange() {
        int scrollRange = 0;
        if (getChildCount() > 0) {
            View child = getChildAt(0);
            scrollRange = Math.max(0,
                    child.getHeight() - (getHeight() - getPaddingBottom() - getPaddingTop()));
        }
        return scrollRange;
    }

    public boolean isBeingDraged() {
        boolean isBeingDragged = false;
        try {
            // getDeclaredField throws on a missing field, so the catch below handles that and the
            // method reports not dragging.
            Field mIsBeingDraged = ScrollView.class.getDeclaredField("mIsBeingDragged");
            if (mIsBeingDraged != null) {
                mIsBeingDraged.setAccessible(true);
                isBeingDragged = mIsBeingDraged.getBoolean(this);

                if (Config.enabled) {
                    NoteLog.debug(TAG, "ScrollView isBeingDragged: " + isBeingDragged);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isBeingDragged;
    }

    @Override
    protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        super.onScrollChanged(left, top, oldLeft, oldTop);

        // The divider is repositioned before the external listener hears of the change.
        updateDividerPosition();
        if (scrollListener != null) {
            scrollListener.onScrollChanged(left, top, oldLeft, oldTop);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (gestureDetector != null) {
            // Every event reaches the detector first and its result is ignored, so normal
            // scrolling below still runs.
            gestureDetector.onTouchEvent(event);
        }

        boolean ret = false;
        try {
            // Snapping applies only to a release while a note type card is present; every other
            // event goes straight to ScrollView.
            if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP
                    && findNoteTypeCard() != null) {

                boolean isBeingDraged = isBeingDraged();
                if (isBeingDraged) {
                    // Velocity is sampled before super.onTouchEvent processes the release.
                    int velocityY = computeVelocity();
                    ret = super.onTouchEvent(event);
                    int currentY = getScrollY();
                    int height = getResources().getDimensionPixelSize(
                            R.dimen.create_note_type_card_height);
                    // Snaps only while partly scrolled into the card region. Example with card
                    // height 200: velocity 800 returns to 0, velocity -800 scrolls on to 200, and
                    // at low speed currentY 80 (below half, 100) goes back by -80 while 150
                    // advances by 50.
                    if (currentY > 0 && currentY < height) {
                        if (velocityY > 600) { // 正在快速向上滑动，滑到默认的位置
                            smoothScrollBy(0, -currentY);
                        } else if (velocityY < -600) { // 正在快速向下滑动，滑到模板的位置
                            smoothScrollBy(0, height - currentY);
                        } else {
                            if (currentY < (height >> 1)) { // 不到一半，滑到默认的位置
                                smoothScrollBy(0, -currentY);
                            } else { // 超过一半，滑到模板的位置
                                smoothScrollBy(0, height - currentY);
                            }
                        }
                    }
                } else {
                    ret = super.onTouchEvent(event);
                }
            } else {
                ret = super.onTouchEvent(event);
            }
        } catch (Exception e) {
            // Any exception thrown during handling reports the event as not consumed.
            ret = false;
        }

        return ret;
    }

    /**
     * 手指抬起时获取滑动速度
     */
    private int computeVelocity() {
        int initialVelocity = 0;

        try {
            // Reads ScrollView's private tracker, maximum velocity and active pointer; units of
            // 1000 give pixels per second, capped at that maximum, and any missing field or
            // failure yields 0.
            Field mVelocityTracker = ScrollView.class
                    .getDeclaredField("mVelocityTracker");
            if (mVelocityTracker != null) {
                mVelocityTracker.setAccessible(true);
                VelocityTracker velocityTracker = (VelocityTracker) mVelocityTracker
                        .get(this);

                if (velocityTracker != null) {
                    Field mMaximumVelocity = ScrollView.class
                            .getDeclaredField("mMaximumVelocity");
                    if (mMaximumVelocity != null) {
                        mMaximumVelocity.setAccessible(true);
                        int maximumVelocity = mMaximumVelocity.getInt(this);
                        Field mActivePointerId = ScrollView.class
                                .getDeclaredField("mActivePointerId");
                        if (mActivePointerId != null) {
                            mActivePointerId.setAccessible(true);
                            int mActivePointerIdValue = mActivePointerId
                                    .getInt(this);

                            velocityTracker.computeCurrentVelocity(1000,
                                    maximumVelocity);
                            initialVelocity = (int) velocityTracker
                                    .getYVelocity(mActivePointerIdValue);
                            if (Config.enabled) {
                                NoteLog.debug(TAG, "getYVelocity = " + initialVelocity);
                            }

                        }
                    }
                }
            }
        } catch (Exception e) {
            initialVelocity = 0;
            e.printStackTrace();
        }

        return initialVelocity;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Example: viewport measured 800 and card height 200 give 1000, so shorter content is
        // re-measured to exactly 1000 minus vertical padding, which guarantees room to scroll by
        // one card height.
        if (findNoteTypeCard() != null && getChildCount() > 0) {
            View childView = getChildAt(0);
            int curHeight = getMeasuredHeight();
            int expectedHeight = curHeight
                    + getResources().getDimensionPixelSize(R.dimen.create_note_type_card_height);

            if (childView.getMeasuredHeight() < expectedHeight) {
                // Width keeps the child's own layout width, limited by this view's width spec
                // minus horizontal padding.
                FrameLayout.LayoutParams params = (LayoutParams) childView.getLayoutParams();
                int childWidthSpec = getChildMeasureSpec(widthMeasureSpec, getPaddingLeft()
                        + getPaddingRight(), params.width);
                int childHeightSpec = MeasureSpec.makeMeasureSpec(expectedHeight - getPaddingTop()
                        - getPaddingBottom(), MeasureSpec.EXACTLY);

                childView.measure(childWidthSpec, childHeightSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Divider placement is redone only when the layout bounds actually changed; scrolling
        // handles the other cases.
        if (changed) {
            updateDividerPosition();
        }
    }

    private void drawShadows(Canvas canvas) {
        boolean drawLeft, drawRight;
        int scrollBar = 0;
        // Works out how much horizontal space the vertical scrollbar takes so the shadows stop
        // short of it; before Ice Cream Sandwich the bar is assumed to be on the right.
        if (isVerticalScrollBarEnabled()) {
            boolean scrollbarOnLeft;

            if (AppInfoUtil.isIceCreamSandwichOrLater()) {
                scrollbarOnLeft = getVerticalScrollbarPosition() == View.SCROLLBAR_POSITION_LEFT;
            } else {
                scrollbarOnLeft = false;
            }

            if (scrollbarOnLeft) {
                scrollBar = getPaddingLeft();
            } else {
                scrollBar = getPaddingRight();
            }

            switch (getScrollBarStyle()) {
                case View.SCROLLBARS_INSIDE_OVERLAY:
                    // Overlay inside the padding: the bar sits within the padding area plus its
                    // own width.
                    scrollBar += getVerticalScrollbarWidth();
                    break;
                case View.SCROLLBARS_INSIDE_INSET:
                    break;
                case View.SCROLLBARS_OUTSIDE_OVERLAY:
                case View.SCROLLBARS_OUTSIDE_INSET:
                    // Outside styles ignore padding and reserve only the bar width.
                    scrollBar = getVerticalScrollbarWidth();
                    break;
                default:
                    break;
            }
            drawLeft = scrollbarOnLeft;
            drawRight = !scrollbarOnLeft;
        } else {
            drawRight = drawLeft = false;
        }

        // Only the scrollbar's side is trimmed. Example: width 480, bar on the right, no padding,
        // inside overlay with bar width 6 gives left 0 and right 474.
        final int left = scrollBar > 0 && drawLeft ? scrollBar : 0;
        final int right = scrollBar > 0 && drawRight ? getWidth() - scrollBar : getWidth();

        int y = getScrollY();
        int saveCount = canvas.save();
        // Canvas coordinates here include the scroll offset; translating by scrollY keeps both
        // shadows pinned to the visible edges.
        canvas.translate(0, y);
        shadowDrawables[0].setBounds(left, 0, right, shadowHeight);
        shadowDrawables[0].draw(canvas);
        shadowDrawables[1].setBounds(left, getHeight() - shadowHeight, right, getHeight());
        shadowDrawables[1].draw(canvas);
        canvas.restoreToCount(saveCount);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Painted after super.draw so the shadows lie over the content and everything else super
        // drew.
        if (shadowDrawables != null) {
            drawShadows(canvas);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Dropped on detach so the view no longer holds the listener.
        singleTapListener = null;
    }

    /**
     * Returns the tag object, not the child view, of the first direct child of the content whose
     * tag is a NoteTypeCard; returns null when there is no content child.
     */
    private NoteTypeCard findNoteTypeCard() {
        ViewGroup contentView = (ViewGroup) getChildAt(0);
        if (contentView == null) {
            return null;
        }

        int count = contentView.getChildCount();
        for (int i = 0; i < count; ++i) {
            View child = contentView.getChildAt(i);
            if (child == null) {
                continue;
            }

            Object res = child.getTag(R.id.tag_note_type_card);
            if (res instanceof NoteTypeCard) {
                return (NoteTypeCard) res;
            }
        }

        return null;
    }
}
