/*
 * Extends ListView with a pull-down header and a pull-up footer whose offsets follow the finger.
 * onTouchEvent only tracks a drag that starts with the list flush at its top or bottom edge, and
 * turns finger movement into the header's top margin or the footer's bottom padding, damped by
 * 1.5. It moves a shared State through setState, which rewrites header and footer texts and hands
 * refreshes to the RefreshController. On release, bounceBackHeader or bounceBackFooter animates
 * the offset to its resting value with a ValueAnimator. Outside code ends a cycle with
 * notifyRefreshComplete or notifyLoadComplete.
 */
package com.baidu.lifenote.ui.widget;

import com.nineoldandroids.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.lifenote.R;
import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.NoteLog;
import com.baidu.lifenote.ui.helper.FoldListener;

/**
 * 继承ListView实现下拉刷新、上拉加载更多功能。
 * 
 * 支持两种模式下拉刷新模式：TIP和REFRESH
 * 
 * 对ListView，仅支持Adapter为BaseAdapter或BaseAdapter的子类
 */
public class PullToRefreshListView extends ListView {

    /**
     * Tag for NoteLog output, which is written only while Config.enabled is true.
     */
    private static final String LOG_TAG = "PullToRefreshListView";

    /**
     * pull refresh header初始隐藏的边距
     */
    protected int headerMinMargin;

    /**
     * pull refresh header达到此边距时进入可更新状态
     */
    protected int headerUpdateMargin;

    /**
     * header部分
     */
    protected LinearLayout headerLayout;

    /**
     * header的Below部分,Above部分由用户自定义
     */
    protected RelativeLayout headerContent;

    /**
     * Header上的文字显示和图标显示
     */
    private TextView headerText;
    /**
     * Flipped by the rotate animations only in REFRESH mode; in TIP mode it is made invisible.
     */
    private ImageView headerArrow;

    /**
     * 当位于列表top时，用户的原始Y坐标
     */
    private float initialY;

    /**
     * 当用户拖动这Pull Refresh Header时，记录上一次拖动的Y坐标。
     */
    private float lastY;

    /**
     * pull refresh header距离顶部的边距
     */
    protected int headerMargin;

    /**
     * pull refresh header中箭头图标上下反转动画
     */
    private RotateAnimation flipUpAnimation, flipDownAnimation;

    /**
     * footer的最小底部边距
     */
    private int footerMinMargin;

    /**
     * footer的底部padding
     */
    private int footerMargin;

    /**
     * Chosen once per gesture on the first move past the slop and kept until resetDragState puts
     * it back to DIRECT_NONE.
     */
    private byte dragDirection; // 表示pull的方向。 1 向下 2 向上
    static final byte DIRECT_DOWN = 1;
    static final byte DIRECT_UP = 2;

    /**
     * 表示PullRefresh的状态
     */
    protected State state;
    /**
     * Holds the state that was current when bounceBackHeader started.
     */
    State bounceState; // 仅当bouncingHeader为true时有用,表示bounce的时header所在的状态

    /**
     * 表示PullRefresh的模式
     */
    private Mode mode;

    /**
     * 上次更新时间
     */
    private long lastUpdateTime = -1;

    /**
     * 下拉提示文字
     */
    private String pullDownTip;

    /**
     * release refresh!
     */
    private String releaseToRefreshText;

    /**
     * 下拉刷新
     */
    private String pullToRefreshText;

    /**
     * footer上加载中的文字
     */
    String loadingText;

    /**
     * footer上可加载更多时的文字
     */
    String footerPullText;

    /**
     * footer上没有更多数据时的文字
     */
    String footerNoMoreText;

    /**
     * Read from attribute index 1; when false, setState leaves the footer views alone, so they may
     * be null.
     */
    boolean footerEnabled;

    /**
     * Read from attribute index 0; when false, setState leaves the header views alone, and drags
     * never choose DIRECT_DOWN.
     */
    private boolean headerEnabled;

    /**
     * footer views
     */
    LinearLayout footerLayout;
    /**
     * Created together with footerLayout in setFooterDragEnable.
     */
    RelativeLayout footerContent;
    TextView footerTextView;
    ProgressBar footerProgress;

    /**
     * 是否有更多数据
     */
    boolean hasMore = true;

    /**
     * When true, onTouchEvent swallows every touch, and does not pass it to ListView, during
     * REFRESHING, UPDATING or any bounce.
     */
    private boolean lockScrollWhileRefreshing;

    private boolean showLastUpdatedText;

    /**
     * Whether the vertical scrollbar was enabled after inflation.
     */
    boolean verticalScrollEnabled; // 初始时是否显示垂直滚动条

    /**
     * 刷新回调
     */
    RefreshController pullListener;

    /**
     * Set by the overridden setOnScrollListener in place of passing the listener to ListView.
     */
    OnScrollListener scrollListener;

    /**
     * Set only for BaseAdapter instances; setAdapter uses it to unregister the observers from the
     * previous adapter.
     */
    ListAdapter adapter;

    /**
     * 当Adapter数据变化时监听
     */
    private DataSetObserver dataSetObserver;

    /**
     * 随footer创建的Adapter数据变化监听
     */
    private DataSetObserver headerObserver;

    /**
     * 折叠监听装置
     */
    FoldListener foldListener;

    /**
     * 是否处于bounce过程
     */
    boolean bouncingHeader, bouncingFooter;

    /**
     * A pending refresh finished request that has been deferred because an
     * animation was still playing at the time it was received.
     */
    boolean pendingRefreshComplete;

    /**
     * 多点触屏下的Pointer ID。
     */
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;

    /**
     * 主线程Handler
     */
    Handler handler = new PullScrollHandler(this, Looper.getMainLooper());

    /**
     * appContext is assigned before init, because resetFooter needs it to load its dimension.
     */
    public PullToRefreshListView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        appContext = context.getApplicationContext();
        init(context, attrs, style);
    }

    /**
     * Delegates through the two-argument constructor to the three-argument one, with a null
     * AttributeSet and style 0.
     */
    public PullToRefreshListView(Context context) {
        this(context, null);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Application context, used only to read the footer margin dimension.
     */
    private Context appContext;

    /**
     * The flags must be read before the header and footer are created, and both views must exist
     * before the final setState, because setState dereferences headerArrow and footerTextView
     * whenever the matching flag is set.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {

        // read attrs
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.AttrIds, defStyle, 0);
        // Attributes are read by position: booleans at indices 0 to 3, header strings at 4 to 6
        // and footer strings at 9 to 11.
        headerEnabled = a.getBoolean(0, false);
        footerEnabled = a.getBoolean(1, false);
        showLastUpdatedText = a.getBoolean(2, false);
        lockScrollWhileRefreshing = a.getBoolean(3, false);

        pullDownTip = a.getString(5);
        pullToRefreshText = a.getString(4);
        releaseToRefreshText = a.getString(6);
        loadingText = a.getString(10);
        footerPullText = a.getString(9);
        footerNoMoreText = a.getString(11);
        // Recycled once every value has been copied into fields.
        a.recycle();

        verticalScrollEnabled = isVerticalScrollBarEnabled();

        // init animation
        flipUpAnimation = new RotateAnimation(0, -180,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        // Rotates the arrow from 0 to -180 degrees about its centre; flipDownAnimation below is
        // the reverse turn.
        flipUpAnimation.setInterpolator(new LinearInterpolator());
        flipUpAnimation.setDuration(250);
        flipUpAnimation.setFillAfter(true);
        flipDownAnimation = new RotateAnimation(-180, 0,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        flipDownAnimation.setInterpolator(new LinearInterpolator());
        flipDownAnimation.setDuration(250);
        flipDownAnimation.setFillAfter(true);

        // 在ListView中接收OnScroll事件
        super.setOnScrollListener(new ListScrollListener(this));

        dragDirection = 0;
        // headerLayout is still null here, so enabling inflates the header at once.
        this.setHeaderPullEnable(headerEnabled);
        this.setFooterDragEnable(footerEnabled);
        initialY = -1;
        // mode must be set before setState, because setState switches on mode and a null enum in a
        // switch throws NullPointerException.
        mode = Mode.REFRESH;
        setState(State.PULL_TO_REFRESH);
    }

    /**
     * 是否需要刷新
     * 
     * @param newHeaderEnabled
     */
    public void setHeaderPullEnable(boolean newHeaderEnabled) {
        headerEnabled = newHeaderEnabled;
        // Acts only when the wanted setting differs from whether a header already exists, so
        // repeated calls never add a second header.
        if (headerEnabled != (headerLayout != null)) {
            if (headerEnabled) {
                headerLayout = (LinearLayout) LayoutInflater.from(getContext())
                        .inflate(R.layout.ptr_header, this, false);
                headerContent = (RelativeLayout) headerLayout
                        .findViewById(R.id.ptr_id_header);
                headerText = (TextView) headerContent
                        .findViewById(R.id.ptr_id_text);
                headerArrow = (ImageView) headerContent
                        .findViewById(R.id.ptr_id_image);

                addHeaderView(headerLayout);

                headerContent.getViewTreeObserver()
                        .addOnGlobalLayoutListener(
                                new InitialHeaderOffsetListener(this));

            } else if (headerLayout != null) {
                removeHeaderView(headerLayout);
                // Dropping the reference means a later enable inflates a fresh header.
                headerLayout = null;
            }
        }
    }

    /**
     * 是否需要加载更多
     * 
     * @param newFooterEnabled
     */
    public void setFooterDragEnable(boolean newFooterEnabled) {
        footerEnabled = newFooterEnabled;
        // Inflates only when no footer exists yet, so repeated enables add a single footer.
        if (footerEnabled && footerLayout == null) {
            footerLayout = (LinearLayout) LayoutInflater.from(getContext())
                    .inflate(R.layout.ptr_footer, this, false);
            footerContent = (RelativeLayout) footerLayout
                    .findViewById(R.id.ptr_id_footer);
            footerProgress = (ProgressBar) footerLayout
                    .findViewById(R.id.ptr_id_footer_spinner);
            footerTextView = (TextView) footerLayout
                    .findViewById(R.id.ptr_id_footer_text);
            footerTextView.setOnClickListener(new RefreshClickListener(this));
            addFooterView(footerLayout);

            footerLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                    new LayoutReadyListener(this));
            // setAdapter registers this observer only on adapters passed after it exists, so the
            // footer should be enabled before setAdapter.
            headerObserver = new EmptyViewObserver(this);
        } else if (!footerEnabled && footerLayout != null) {
            removeFooterView(footerLayout);
            footerLayout = null;
        }
    }

    /**
     * ListView orders headers by insertion, so the pull header is removed and re-added to keep v
     * above it; re-enabling inflates a new pull header.
     */
    public void addHeaderViewAbove(View v) {

        boolean origHeaderEnabled = headerEnabled;
        setHeaderPullEnable(false);
        addHeaderView(v);
        headerAbove = v;
        setHeaderPullEnable(origHeaderEnabled);
    }

    View headerAbove;

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
        // The footer text change is posted to the main-looper handler rather than applied
        // directly.
        handler.post(new RefreshTextUpdater(this, hasMore));
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        /*
         * PullToRefreshListView自身需要OnScroll事件来获知滚动的信息， 因此需保留一份来自外部的Listener，以便事件分派
         */
        scrollListener = l;
    }

    public void setOnFoldStateChangeListener(FoldListener l) {
        foldListener = l;
    }

    public void setOnPullListener(RefreshController listener) {
        this.pullListener = listener;
    }

    public void setLockScrollWhileRefreshing(boolean lockScrollWhileRefreshing) {
        this.lockScrollWhileRefreshing = lockScrollWhileRefreshing;
    }

    /**
     * 设置是否显示时间
     * 
     * @param showLastUpdatedText
     */
    public void setShowLastUpdatedText(boolean showLastUpdatedText) {
        this.showLastUpdatedText = showLastUpdatedText;
        if (!showLastUpdatedText) {
        }
    }

    public String getPullDownTip() {
        return pullDownTip;
    }

    public void setPullDownTip(String pullDownTip) {
        this.pullDownTip = pullDownTip;
    }
    
    public String getPullToRefreshText() {
    	return pullToRefreshText;
    }
    
    public void setPullToRefreshText(String pullToRefreshText) {
    	this.pullToRefreshText = pullToRefreshText;
    }

    /**
     * When a pull listener is set, mode is overwritten with pullListener.getMode() at the start of
     * each downward drag, so a value set here lasts only until then.
     */
    public Mode getPullDownMode() {
        return mode;
    }

    public void setPullDownMode(Mode mode) {
        this.mode = mode;
    }

    /**
     * Assigns the state without setState, so no text is changed here; resetHeader snaps, bounces,
     * or defers the reset while a bounce is running.
     */
    public void notifyRefreshComplete() {
        state = State.PULL_TO_REFRESH;
        resetHeader();
        lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * Requires the footer to be enabled, since footerProgress is dereferenced directly; setState
     * then picks the footer text from the new hasMore.
     */
    public void notifyLoadComplete(boolean hasMore) {
        footerProgress.setVisibility(INVISIBLE);
        this.hasMore = hasMore;
        setState(State.PULL_TO_REFRESH);
    }

    /**
     * Pull down Listview to refresh
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Stays true when the lock below skips handling, so a locked touch is consumed without
        // scrolling.
        boolean result = true;
        // While the listener reports canRefresh, all pull handling is bypassed and the list
        // scrolls normally.
        if (pullListener != null && pullListener.canRefresh()) {
            result = super.onTouchEvent(event);
        } else {
            // && binds tighter than ||, so handling runs when the lock is off, or when the state
            // is neither REFRESHING nor UPDATING and no bounce is running.
            if (!lockScrollWhileRefreshing
                    || state != State.REFRESHING
                    && state != State.UPDATING
                    && !bouncingHeader && !bouncingFooter) {

                float y = event.getY();
                // When the tracked pointer is gone, findPointerIndex returns -1 and clears
                // activePointerId, and y stays at event.getY().
                int pointerIndex = findPointerIndex(event, activePointerId);
                if (pointerIndex >= 0) {
                    y = MotionEventCompat.getY(event, pointerIndex);
                }
                // Masking strips the pointer index bits, so secondary-pointer actions fall to the
                // default branch.
                switch (event.getAction() & MotionEventCompat.ACTION_MASK) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    activePointerId = MotionEvent.INVALID_POINTER_ID;
                    if (lastY != -1) {
                        switch (state) {
                        case PULL_TO_REFRESH:
                            // Released before margin 0 was reached, so the header slides back
                            // without starting a refresh.
                            resetHeader();
                            break;
                        case RELEASE_TO_REFRESH:
                            setState(State.REFRESHING);
                            bounceBackHeader();
                            break;
                        case RELEASE_TO_UPDATE:
                            setState(State.UPDATING);
                            bounceBackHeader();
                            break;
                        case FOOTER_DRAG:
                            setState(State.FOOTER_RELEASE);
                            bounceBackFooter();
                            break;
                        }
                    }
                    // Always cleared, so the next event re-checks the edges as a new gesture.
                    resetDragState();
                    break;
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    /*
                     * 是否滚动到了Header顶部
                     */
                    View view = getChildAt(0);

                    // pull header
                    boolean headerTop = headerEnabled
                            && getFirstVisiblePosition() == 0
                            && view != null && view.getTop() == getPaddingTop();

                    // pull footer
                    view = getChildAt(getChildCount() - 1);
                    // The mirror test at the bottom: the last item is shown and its bottom sits
                    // exactly at the bottom padding.
                    boolean footerBottom = footerEnabled
                            && getLastVisiblePosition() == getCount() - 1
                            && view != null
                            && view.getBottom() == getHeight()
                                    - getPaddingBottom();

                    // First event of a gesture, whether DOWN or a MOVE that arrived without one:
                    // it records the pointer and decides whether to track at all.
                    if (initialY < 0) {
                        activePointerId = MotionEventCompat.getPointerId(
                                event, MotionEventCompat.getActionIndex(event));
                        if (state == State.LOADING
                                || !(headerTop || footerBottom)) {
                            lastY = -1; // first pull down or footer loading
                        } else {
                            lastY = y; // next pull down or down dragging
                            initialY = lastY;
                        }
                        break;
                    } else if (lastY == -1) {
                        break;
                    } else if (Math.abs(y - initialY) <= 5) {
                        break;
                    }

                    float diff = y - lastY;
                    lastY = y;

                    // 下拉过程中，Direction还未被设置
                    if (dragDirection == 0) {
                        // If neither edge matches the movement, dragDirection stays 0 and the next
                        // move tries again.
                        if (diff > 0 && headerTop) {
                            dragDirection = DIRECT_DOWN;
                        } else if (diff < 0 && footerBottom) {
                            dragDirection = DIRECT_UP;
                        }

                        if (pullListener != null
                                && dragDirection == DIRECT_DOWN) {
                            mode = pullListener.getMode();
                            
                            if (mode == Mode.TIP) {
                                headerArrow.setVisibility(View.INVISIBLE);
                                headerText.setText(pullDownTip);
                            }
                        }
                    }
                    
                    if (dragDirection == DIRECT_DOWN) { // dragging
                        // down
                        if (diff > 0) { // down moving
                            // 1.5的阻尼系数
                            diff /= 1.5f;
                        }

                        int margin = Math.round(headerMargin + diff);
                        margin = Math.max(margin, headerMinMargin);

                        // States change only when the margin really moves, and never during
                        // REFRESHING or UPDATING.
                        if (margin != headerMargin
                                && state != State.REFRESHING
                                && state != State.UPDATING) {
                            // These tests use the margin from before this move, so a transition
                            // shows one event after the threshold is crossed; for example, the
                            // margin rises from -5 to 2, and the next move switches to
                            // RELEASE_TO_REFRESH.
                            if (state == State.PULL_TO_REFRESH
                                    && headerMargin >= 0) {
                                setState(State.RELEASE_TO_REFRESH);
                                if (mode == Mode.REFRESH) {
                                    headerArrow.clearAnimation();
                                    headerArrow.startAnimation(flipUpAnimation);
                                }
                            } else if (state == State.RELEASE_TO_REFRESH) {
                                if (headerMargin < 0) {
                                    setState(State.PULL_TO_REFRESH);
                                    if (mode == Mode.REFRESH) {
                                        headerArrow.clearAnimation();
                                        headerArrow
                                                .startAnimation(flipDownAnimation);
                                    }
                                } else if (headerMargin >= headerUpdateMargin) {
                                    setState(State.RELEASE_TO_UPDATE);
                                }
                            } else if (state == State.RELEASE_TO_UPDATE) {
                                if (headerMargin < headerUpdateMargin) {
                                    setState(State.RELEASE_TO_REFRESH);
                                }
                            }

                            // Uses the previous margin, so a header that was fully hidden is not
                            // re-pinned with setSelectionFromTop.
                            boolean animate = headerMargin != headerMinMargin;

                            setHeaderMargin(margin, animate);

                            // Once pushed back to fully hidden, the drag ends, and later moves are
                            // re-evaluated as a new gesture.
                            if (headerMargin == headerMinMargin) {
                                resetDragState();
                                setState(State.PULL_TO_REFRESH);
                            }
                        }
                    } else if (dragDirection == DIRECT_UP) {
                        // diff is negative when the finger moves up, so padding grows: diff -30
                        // gives 20 more pixels, with the same 1.5 damping.
                        int margin = Math.round(footerMargin - diff / 1.5f);
                        margin = Math.max(margin, footerMinMargin);

                        if (margin != footerMargin
                                && state != State.FOOTER_RELEASE) {
                            if (state == State.PULL_TO_REFRESH) {
                                setState(State.FOOTER_DRAG);
                            }

                            boolean animate = footerMargin != footerMinMargin;
                            setFooterPadding(margin, animate);

                            if (footerMargin == footerMinMargin) {
                                resetDragState();
                                setState(State.PULL_TO_REFRESH);
                            }
                        }
                    }
                    break;
                default:
                    break;
                }

                // An ArrayIndexOutOfBoundsException raised by ListView's own handling makes this
                // method return false.
                try {
                    result = super.onTouchEvent(event);
                } catch (ArrayIndexOutOfBoundsException e) {
                    result = false;
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    private void resetDragState() {
        // -1 in both fields makes the next event start a new gesture.
        lastY = initialY = -1;
        dragDirection = DIRECT_NONE;
    }

    /**
     * While in LOADING, new gestures set lastY to -1 and are not tracked.
     */
    final void startLoading() {
        setState(State.LOADING);
        if (pullListener != null) {
            pullListener.resetState();
        }
    }

    private int findPointerIndex(MotionEvent ev, int pointerId) {
        int pointerIndex = MotionEventCompat.findPointerIndex(ev, pointerId);
        // -1 also equals MotionEvent.INVALID_POINTER_ID, so later lookups fall back to
        // event.getY().
        if (pointerIndex == -1) {
            activePointerId = -1;
        }
        return pointerIndex;
    }

    /**
     * A negative margin slides headerContent up out of view; with animate set, the list is
     * re-pinned at item 0 so the whole header stays visible while its margin changes.
     */
    void setHeaderMargin(final int margin, boolean animate) {
        headerMargin = margin;
        MarginLayoutParams params = (MarginLayoutParams) headerContent
                .getLayoutParams();
        params.setMargins(0, headerMargin, 0, 0);
        headerContent.setLayoutParams(params);

        if (animate) {
            setSelectionFromTop(0, 0);
        }
        onHeaderMarginChanged(margin);
    }

    /**
     * Empty hook that subclasses can override to follow every header margin change.
     */
    protected void onHeaderMarginChanged(int margin) {
    }

    final void setFooterPadding(final int padding, boolean animate) {
        footerMargin = padding;
        footerLayout.setPadding(0, 0, 0, footerMargin);

        if (animate) {
            // Places the last item at -getHeight(), which ListView clamps to the end of the list,
            // so the growing padding stays in view.
            setSelectionFromTop(getCount() - 1, -getHeight());
        }
    }

    /**
     * Only enabled parts are updated, and FOOTER_DRAG and FOOTER_RELEASE have no case, so they
     * only change the field. Without a listener, REFRESHING recurses straight to PULL_TO_REFRESH
     * and UPDATING recurses to RELEASE_TO_REFRESH.
     */
    void setState(State state) {
        this.state = state;
        if (Config.enabled) {
            NoteLog.info(LOG_TAG, "setState: " + state);
        }
        switch (state) {

        case PULL_TO_REFRESH:
            if (headerEnabled) {

                switch (mode) {
                case REFRESH:
                    headerArrow.setVisibility(View.VISIBLE);
                    headerText.setText(pullToRefreshText);
                    break;
                case TIP:
                    headerArrow.setVisibility(View.INVISIBLE);
                    headerText.setText(pullDownTip);
                    break;
                default:
                    break;
                }
            }
            if (footerEnabled) {
                footerProgress.setVisibility(View.INVISIBLE);
                // hasMore decides whether the footer text is clickable.
                if (hasMore) {
                    footerTextView.setText(footerPullText);
                    footerTextView.setEnabled(true);
                } else {
                    footerTextView.setText(footerNoMoreText);
                    footerTextView.setEnabled(false);
                }
            }
            break;
        case RELEASE_TO_REFRESH:

            if (headerEnabled) {
                switch (mode) {
                case REFRESH:

                    headerArrow.setVisibility(View.VISIBLE);
                    headerText.setText(releaseToRefreshText);

                    break;
                case TIP:
                    headerArrow.setVisibility(View.INVISIBLE);
                    headerText.setText(pullDownTip);
                    break;
                default:
                    break;

                }
            }

            break;
        case REFRESHING:
            if (headerEnabled) {

                // 由外部刷新
                if (pullListener != null) {
                    pullListener.setRefreshing(false);
                } else {
                    // 本地刷新
                    setState(State.PULL_TO_REFRESH);
                }
            }
            if (footerEnabled) {
                // The footer stays disabled while the header refresh runs.
                footerTextView.setEnabled(false);
            }
            break;
        case UPDATING:
            if (headerEnabled) {

                // 由外部刷新
                if (pullListener != null) {
                    pullListener.setRefreshing(true);
                } else {
                    // 本地刷新
                    setState(State.RELEASE_TO_REFRESH);
                }
            }
            if (footerEnabled) {
                footerTextView.setEnabled(false);
            }
            break;
        case LOADING:

            if (footerEnabled) {
                footerTextView.setText(loadingText);
                footerTextView.setEnabled(false);
                footerProgress.setVisibility(View.VISIBLE);
            }
            break;
        }
    }

    /**
     * With the header scrolled off screen it snaps hidden without animating; during a bounce,
     * pendingRefreshComplete defers the reset; otherwise it bounces back.
     */
    final void resetHeader() {

        if (getFirstVisiblePosition() > 0) {
            setHeaderMargin(headerMinMargin, false);
            setState(State.PULL_TO_REFRESH);
        } else if (bouncingHeader) {

            // Schedule the view to reset after its current animation iteration
            // is complete.
            pendingRefreshComplete = true;
        } else {
            bounceBackHeader();
        }
    }

    final void resetFooter() {
        // Skipped during a footer drag or release, so the padding does not jump under the user's
        // finger.
        if (state != State.FOOTER_DRAG && state != State.FOOTER_RELEASE) {
            footerMinMargin = appContext.getResources()
                    .getDimensionPixelSize(R.dimen.note_list_footer_bottom_margin);

            if (Config.enabled) {
                NoteLog.info(LOG_TAG, "resetFooter: " + footerMinMargin);
            }

            setFooterPadding(footerMinMargin, false);
        }
    }

    /**
     * The target depends on state: REFRESHING ends at margin 0, UPDATING at headerUpdateMargin,
     * and anything else at headerMinMargin. For example, margin 60 while REFRESHING gives
     * translation -60, animating 60 to 0 over 300 ms. While it runs, bouncingHeader blocks locked
     * touches and makes resetHeader defer.
     */
    private void bounceBackHeader() {
        int startPos = headerMargin;
        int translation;
        bouncingHeader = true;
        if (state == State.REFRESHING) {
            translation = -headerMargin;
        } else if (state == State.UPDATING) {
            translation = headerUpdateMargin - headerMargin;
        } else {
            translation = -(headerMargin - headerMinMargin);
        }

        if (Config.enabled) {
            NoteLog.info(LOG_TAG, "bounceBackHeader startPos=" + startPos
                    + "|translation=" + translation);
        }

        bounceState = state;
        // header边距的回弹动画
        ValueAnimator animator = ValueAnimator.ofInt(new int[] { startPos, translation
                + startPos });
        animator.setDuration(300L);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.addUpdateListener(new AnimatedIntegerListener(this));
        animator.addListener(new PullAnimatorAdapter(this));
        animator.start();
    }

    /**
     * Always animates from the current padding down to footerMinMargin over 300 ms, with
     * bouncingFooter set while it runs.
     */
    private void bounceBackFooter() {

        bouncingFooter = true;

        int endPos = footerMinMargin;
        int startPos = footerMargin;

        // footer边距的回弹动画
        ValueAnimator animator = ValueAnimator.ofInt(new int[] { startPos, endPos });
        animator.setDuration(300L);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.addUpdateListener(new ScrollUpdateListener(this));
        animator.addListener(new RefreshEndAdapter(this));
        animator.start();
    }

    /**
     * The observer is registered only on adapters passed to setAdapter after this call.
     */
    public void setDataSetObserver(DataSetObserver observer) {
        this.dataSetObserver = observer;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {

        ListAdapter old = this.adapter;
        if (old != null) {
            if (headerObserver != null) {
                // DataSetObservable throws IllegalStateException for an observer that was never
                // registered, so it is caught for each of the two observers.
                try {
                    old.unregisterDataSetObserver(headerObserver);
                } catch (IllegalStateException e) {
                    // not registered on the old adapter
                }
            }

            if (dataSetObserver != null) {
                try {
                    old.unregisterDataSetObserver(dataSetObserver);
                } catch (IllegalStateException e) {
                    // not registered on the old adapter
                }
            }
        }

        // 注册我们自己的Observer
        if (adapter != null && adapter instanceof BaseAdapter) {

            this.adapter = adapter;

            if (headerObserver != null) {
                adapter.registerDataSetObserver(headerObserver);
            }

            if (dataSetObserver != null) {
                adapter.registerDataSetObserver(dataSetObserver);
            }
        }

        super.setAdapter(adapter);
    }

    protected State getState() {
        return state;
    }

    /**
     * REFRESH shows the arrow with the pull and release texts; TIP hides the arrow and shows only
     * pullDownTip.
     */
    public static enum Mode {
        REFRESH, TIP;
    }

    static final byte DIRECT_NONE = 0;

    /**
     * pull down to refresh state flow: PULL_TO_REFRESH ->
     * RELEASE_TO_REFRESH->REFRESHING -> PULL_TO_REFRESH......
     */
    public static enum State {
        /**
         * RELEASE_TO_UPDATE and UPDATING are the deeper-pull variants of the refresh states;
         * LOADING, FOOTER_DRAG and FOOTER_RELEASE belong to the footer.
         */
        PULL_TO_REFRESH, RELEASE_TO_REFRESH, RELEASE_TO_UPDATE, REFRESHING, UPDATING, LOADING, FOOTER_DRAG, FOOTER_RELEASE;
    }

    /**
     * True between gestures and before the first qualifying move picks a direction.
     */
    protected boolean isOrientationNone() {
        return dragDirection == DIRECT_NONE;
    }
}
