/*
 * When an animation ends, returns PullToRefreshListView to PULL_TO_REFRESH and clears
 * bouncingFooter, so setState still sees bouncingFooter as true.
 */
package com.baidu.lifenote.ui.widget;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;

class RefreshEndAdapter extends AnimatorListenerAdapter {

    final PullToRefreshListView listView;

    RefreshEndAdapter(PullToRefreshListView listView) {
        this.listView = listView;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // State is set first, then bouncingFooter is cleared.
        listView.
                setState(PullToRefreshListView.State.PULL_TO_REFRESH);
        listView.bouncingFooter = false;
    }
}
