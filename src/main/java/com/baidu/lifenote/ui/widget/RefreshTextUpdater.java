/*
 * Runnable that hides footerProgress (INVISIBLE, keeping its space), then shows footerPullText
 * with the text view enabled when visible is true, or footerNoMoreText with it disabled otherwise.
 */
package com.baidu.lifenote.ui.widget;

import android.view.View;

class RefreshTextUpdater implements Runnable {

    final PullToRefreshListView listView;

    final boolean visible;

    RefreshTextUpdater(PullToRefreshListView listView, boolean visible) {
        this.listView = listView;
        this.visible = visible;
    }

    @Override
    public void run() {
        listView.footerProgress.setVisibility(View.INVISIBLE);
        if (visible) {
            listView.footerTextView.setText(listView.footerPullText);
            listView.footerTextView.setEnabled(true);
        } else {
            listView.footerTextView.setText(listView.footerNoMoreText);
            listView.footerTextView.setEnabled(false);
        }
    }
}
