/*
 * One-shot layout listener that, once the header has a height, sets the header's minimum margin
 * and applies it unless a refresh or update is running.
 */
package com.baidu.lifenote.ui.widget;

import android.view.ViewTreeObserver;

class InitialHeaderOffsetListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final PullToRefreshListView listView;

    InitialHeaderOffsetListener(PullToRefreshListView listView) {
        this.listView = listView;
    }

    @Override
    public void onGlobalLayout() {
        final ViewTreeObserver vto = listView.getViewTreeObserver();
        // It is removed first, so it runs only once even if the height is still 0.
        vto.removeGlobalOnLayoutListener(this);
        final int headerHeight = listView.headerContent.getHeight();
        if (headerHeight > 0) {
            // For example, a 120 px header gives -120.
            listView.headerMinMargin = -headerHeight;
            if (listView.headerUpdateMargin == 0) {
                listView.headerUpdateMargin = listView.headerMinMargin;
            }
            if (listView.headerMinMargin < 0
                    && listView.state != PullToRefreshListView.State.REFRESHING
                    && listView.state != PullToRefreshListView.State.UPDATING) {
                listView.setHeaderMargin(listView.headerMinMargin, false);
                listView.requestLayout();
            }
        }
    }
}
