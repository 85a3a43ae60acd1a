/*
 * Listener for the header bounce animation of PullToRefreshListView: it hides the scrollbar while
 * running, and at the end it sets the final header margin, settles the list state and clears
 * bouncingHeader.
 */
package com.baidu.lifenote.ui.widget;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;

class PullAnimatorAdapter extends AnimatorListenerAdapter {

    final PullToRefreshListView listView;

    PullAnimatorAdapter(PullToRefreshListView listView) {
        this.listView = listView;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        if (listView.verticalScrollEnabled) {
            listView.setVerticalScrollBarEnabled(false);
        }
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // The final margin comes from bounceState: REFRESHING gives 0, UPDATING gives
        // headerUpdateMargin, and any other state gives headerMinMargin.
        listView.setHeaderMargin(listView.bounceState ==
                PullToRefreshListView.State.REFRESHING ? 0 :
                (listView.bounceState == PullToRefreshListView.State.UPDATING ?
                        listView.headerUpdateMargin : listView.headerMinMargin),
                false);
        if (listView.verticalScrollEnabled) {
            listView.setVerticalScrollBarEnabled(true);
        }
        // The flag is cleared before posting, so one completion posts only one header reset, which
        // runs 100 ms later.
        if (listView.pendingRefreshComplete) {
            // 延迟重置头部
            listView.pendingRefreshComplete = false;
            listView.postDelayed(new PullAnimatorDelayedRunnable(this), 100);
        } else if (listView.bounceState !=
                PullToRefreshListView.State.REFRESHING && listView
                .bounceState != PullToRefreshListView.State.UPDATING) {
            // 切换回下拉刷新状态
            listView
                    .setState(PullToRefreshListView.State.PULL_TO_REFRESH);
            if (listView.pullListener != null) {
                listView.pullListener.resetState();
            }
        }
        // Cleared last, after the state change and the resetState callback.
        listView.bouncingHeader = false;
    }
}
