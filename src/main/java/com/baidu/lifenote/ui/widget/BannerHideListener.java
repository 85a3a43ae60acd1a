/*
 * Runs when a banner's hide animation finishes. It resets the banner's type to UNKNOWN, hides the
 * view and clears the dismissing flag. It then shows the next queued message, if there is one.
 */
package com.baidu.lifenote.ui.widget;

import android.view.View;
import android.view.animation.Animation;

class BannerHideListener implements Animation.AnimationListener {
    final FloatingBanner owner;
    final View view;

    BannerHideListener(FloatingBanner banner, View view) {
        owner = banner;
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        owner.bannerType = FloatingBanner.BannerType.UNKNOWN;
        view.setVisibility(View.GONE);
        // Cleared only after the view is GONE, so a new dismiss cannot start while the old hide is
        // still running.
        owner.dismissing.set(false);
        if (owner.pendingQueue.isEmpty() == false) {
            // 还有等待的通知要弹出提醒
            BannerMessage message = (BannerMessage) owner.pendingQueue.remove(owner.pendingQueue.size() - 1);
            if (message != null) {
                // Removes any runnable already posted, so only this show task remains pending.
                if (owner.pendingDismissRunnable != null) {
                    owner.removeCallbacks(owner.pendingDismissRunnable);
                }
                owner.pendingDismissRunnable = new BannerShowTask(owner, message);
                owner.post(owner.pendingDismissRunnable);
            }
        }
    }

}
