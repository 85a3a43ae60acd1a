/*
 * Click handler that starts loading on the list, the same call ListScrollListener makes on
 * reaching the end.
 */
package com.baidu.lifenote.ui.widget;

import android.view.View;

class RefreshClickListener implements View.OnClickListener {

    final PullToRefreshListView listView;

    RefreshClickListener(PullToRefreshListView listView) {
        this.listView = listView;
    }

    @Override
    public void onClick(View v) {
        listView.startLoading();
    }
}
