/*
 * One-shot layout listener: it unregisters itself from the footer layout's observer, then resets
 * the footer once layout has run.
 */
package com.baidu.lifenote.ui.widget;

import android.view.ViewTreeObserver;

class LayoutReadyListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final PullToRefreshListView listView;

    LayoutReadyListener(PullToRefreshListView listView) {
        this.listView = listView;
    }

    @Override
    public void onGlobalLayout() {
        listView.footerLayout.getViewTreeObserver()
                .removeGlobalOnLayoutListener(this);
        listView.resetFooter();
    }
}
