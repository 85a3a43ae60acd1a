/*
 * Acts as a placeholder that swaps itself out of its parent for an inflated banner layout the
 * first time it is made visible or asked to show a message. The inflated layout must contain a
 * close ImageView and a tip TextView, and both route clicks back here. While bannerType is
 * UNKNOWN, show displays one message with a slide-in and schedules a dismiss task ten seconds out;
 * otherwise it queues the message in pendingQueue. dismiss drops queued messages of a type and, if
 * that type is showing, cancels both timers and starts the slide-out. The dismissing flag lets
 * only the first call start the slide-out and notify the listener.
 */
package com.baidu.lifenote.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.lifenote.R;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class FloatingBanner extends View implements View.OnClickListener {

    /**
     * Ten seconds, the delay before the showing banner's dismiss task runs.
     */
    private static final int AUTO_DISMISS_DELAY = 10 * 1000;
    private static final int ANIM_DURATION = 500;

    private BannerListener bannerListener;
    private Runnable autoDismissRunnable;

    /**
     * Once set, visibility calls go to the banner instead of this placeholder. Because the
     * reference is weak, the banner can be collected, which every reader checks for.
     */
    private WeakReference bannerRef;

    // a public or private resource identifier
    private int layoutResourceId = 0;
    // resource identifier of the inflated child
    private int inflatedId = -1;

    private LayoutInflater inflater;

    /**
     * Type of the banner for current show, UNKNOWN means currently not showing.
     */
    BannerType bannerType = BannerType.UNKNOWN;

    /**
     * Marking the state whether the banner is being dismissed, used merely to
     * ensure notification after removed is called once and only once.
     */
    AtomicBoolean dismissing = new AtomicBoolean(false);

    /**
     * Messages that arrived while a banner was showing, in arrival order. dismiss removes every
     * entry of the dismissed type.
     */
    List pendingQueue;

    /**
     * Cancelled by dismiss, when non-null, before the showing banner is dismissed.
     */
    Runnable pendingDismissRunnable;

    private ImageView closeView;
    private TextView tipView;

    /**
     * Class constructor.
     */
    public FloatingBanner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Index 0 is the layout to inflate, 0 when missing, which inflateBanner rejects. Index 1
        // is the id given to the inflated view.
        final TypedArray a = context
                .obtainStyledAttributes(attrs, R.styleable.FLOATING_BANNER,
                        defStyle, 0);

        layoutResourceId = a.getResourceId(0, 0);
        inflatedId = a.getResourceId(
                1, View.NO_ID);

        a.recycle();

        pendingQueue = new LinkedList();

        // GONE does not trigger inflation. Drawing is turned off because the placeholder draws
        // nothing.
        setVisibility(View.GONE);
        setWillNotDraw(true);
    }

    public FloatingBanner(Context context) {
        this(context, null);
    }

    public FloatingBanner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setOnBannerListner(BannerListener listener) {
        bannerListener = listener;
    }

    /**
     * Returns the layout resource that will be used by the FloatingBanner
     * object.
     * 
     * @return the layout resource identifier
     */
    public int getLayoutResource() {
        return layoutResourceId;
    }

    public int getInflatedId() {
        return inflatedId;
    }

    /**
     * Sets the identifier given to the inflated banner view.
     */
    public void setInflatedId(int inflatedId) {
        this.inflatedId = inflatedId;
    }

    public void setLayoutResource(int layoutResource) {
        layoutResourceId = layoutResource;
    }

    /**
     * Indicates whether the inflated banner is currently visible.
     * 
     * @return True if the inflated banner exists and is visible.
     */
    @Override
    public boolean isShown() {
        // Reports the banner's visibility, not this placeholder's. It is false before inflation
        // and after the banner has been collected.
        if (bannerRef != null) {
            final View banner = (View) bannerRef.get();
            if (banner != null) {
                return (banner.getVisibility() == View.VISIBLE);
            }
        }

        return false;
    }

    /**
     * Returns UNKNOWN whenever the banner is not visible, even while bannerType still holds a
     * type.
     */
    public BannerType getShowingBannerType() {
        if (isShown()) {
            return bannerType;
        } else {
            return BannerType.UNKNOWN;
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // After inflation, visibility is forwarded to the banner, and a collected banner is an
        // error. Before inflation, VISIBLE or INVISIBLE inflates the banner, which replaces this
        // view in its parent.
        if (bannerRef != null) {
            final View banner = (View) bannerRef.get();
            if (banner == null) {
                throw new IllegalStateException("setVisibility called on un-referenced view");
            } else {
                banner.setVisibility(visibility);
            }
        } else {
            super.setVisibility(visibility);

            if (visibility == View.VISIBLE || visibility == View.INVISIBLE) {
                inflateBanner();
            }
        }
    }

    /**
     * Requires a ViewGroup parent and a nonzero layout, and throws if the close or tip child is
     * missing. The banner takes this view's index and layout params in the parent, and this view
     * is removed without requesting a layout pass.
     */
    private View inflateBanner() {
        final ViewParent viewParent = getParent();
        if (viewParent == null || !(viewParent instanceof ViewGroup)) {
            throw new IllegalStateException("FloatingBanner must have a non-null ViewGroup viewParent");
        }
        if (layoutResourceId == 0) {
            throw new IllegalArgumentException("FloatingBanner must have a valid layoutResource");
        }

        final ViewGroup parent = (ViewGroup) viewParent;

        // Uses the inflater field if set, and otherwise one from the context.
        final LayoutInflater factory = inflater != null ? inflater : LayoutInflater.from(getContext());

        final View banner = factory.inflate(layoutResourceId, parent, false);

        if (inflatedId != View.NO_ID) {
            banner.setId(inflatedId);
        }

        closeView = (ImageView) banner.findViewById(R.id.floating_banner_close);
        if (closeView == null) {
            throw new IllegalArgumentException("FloatingBanner must have one child id is R.id.floating_banner_close");
        }

        tipView = (TextView) banner.findViewById(R.id.floating_banner_tip);
        if (tipView == null) {
            throw new IllegalArgumentException("FloatingBanner must have one child id is R.id.floating_banner_tip");
        }

        final int index = parent.indexOfChild(this);
        parent.removeViewInLayout(this);

        final ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams != null) {
            parent.addView(banner, index, layoutParams);
        } else {
            parent.addView(banner, index);
        }

        bannerRef = new WeakReference(banner);
        closeView.setOnClickListener(this);
        tipView.setOnClickListener(this);

        return banner;
    }

    /**
     * Returns false when the message was queued because a type is already showing. It inflates on
     * first use and leaves the banner GONE, so it works even if the placeholder was never made
     * visible.
     */
    public boolean show(final BannerType type, final String message) {
        boolean result = true;
        View banner = null;
        if (bannerRef != null) {
            banner = (View) bannerRef.get();
        }

        if (banner == null) {
            banner = inflateBanner();
            banner.setVisibility(View.GONE);
        }

        if (bannerType != BannerType.UNKNOWN) {
            BannerMessage bm = new BannerMessage(type, message);
            pendingQueue.add(bm);
            result = false;
        } else {
            bannerType = type;
            tipView.setText(message);

            banner.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(getContext(),
                    R.anim.slide_in_down);
            // fillAfter keeps the banner at the animation's end state.
            animation.setFillAfter(true);
            animation.setDuration(ANIM_DURATION);
            banner.startAnimation(animation);
            
            // Any earlier dismiss task is cancelled, so only the newest one is pending.
            if (autoDismissRunnable != null) {
                removeCallbacks(autoDismissRunnable);
            }
            autoDismissRunnable = new BannerDismissTask(this, bannerType);
            postDelayed(autoDismissRunnable, AUTO_DISMISS_DELAY);
        }

        return result;
    }

    public void dismiss(final BannerType type) {
        dismiss(type, false);
    }

    public void dismiss(final BannerType type, final boolean ignoreAnim) {
        View banner = null;
        if (bannerRef != null) {
            banner = (View) bannerRef.get();
        }

        BannerMessage message;
        // Decrementing i after a removal keeps the element that shifted into slot i from being
        // skipped.
        for (int i = 0; i < pendingQueue.size(); i++) {
            message = (BannerMessage) pendingQueue.get(i);

            if (message != null && type == message.type) {
                pendingQueue.remove(i);
                i--;
            }
        }

        if (banner != null && banner.getVisibility() == View.VISIBLE) {
            if (bannerType == type) {
                if (pendingDismissRunnable != null) {
                    removeCallbacks(pendingDismissRunnable);
                }
                if (autoDismissRunnable != null) {
                    removeCallbacks(autoDismissRunnable);
                }

                // While dismissing stays true, repeated calls only cancel timers and remove queued
                // messages; they neither restart the animation nor notify the listener again.
                if (dismissing.compareAndSet(false, true)) {
                    startDismissAnimation(banner, type, ignoreAnim);

                    if (bannerListener != null) {
                        bannerListener.onBannerDismiss(type, ignoreAnim);
                    }
                }

            }
        }
    }

    private void startDismissAnimation(final View banner, final BannerType type,
            final boolean ignoreAnim) {
        Animation animation = AnimationUtils.loadAnimation(getContext(),
                R.anim.slide_out_up);
        animation.setFillAfter(true);
        // ignoreAnim uses a zero duration instead of skipping the animation, so the same hide
        // listener is attached either way.
        animation.setDuration(ignoreAnim ? 0 : ANIM_DURATION);
        animation.setAnimationListener(new BannerHideListener(this, banner));
        banner.startAnimation(animation);
    }

    @Override
    public void onClick(View v) {
        // Tip clicks notify the listener first. Any click, on the tip or the close view, then
        // dismisses the current type.
        switch (v.getId()) {
            case R.id.floating_banner_tip:
                if (bannerListener != null) {
                    bannerListener.onBannerClick(bannerType);
                }
                break;

            default:
                break;
        }
        dismiss(bannerType);
    }

    public enum BannerType {
        UNKNOWN, // banner未展现或已消失
        USER_LOGIN, // 用于登录banner展现
        SILENT_LOGIN,
        WEB_PUBLISH,
    }
}
