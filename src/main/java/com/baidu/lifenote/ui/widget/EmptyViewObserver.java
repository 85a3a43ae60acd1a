/*
 * Keeps the list's footerContent visible only while an adapter is set and has items, and rechecks
 * on every data change or invalidation; otherwise it becomes INVISIBLE, which keeps its layout
 * space.
 */
package com.baidu.lifenote.ui.widget;

import android.database.DataSetObserver;
import android.view.View;

class EmptyViewObserver extends DataSetObserver {

    final PullToRefreshListView listView;

    EmptyViewObserver(PullToRefreshListView listView) {
        this.listView = listView;
    }

    @Override
    public void onChanged() {
        refreshEmptyView();
    }

    @Override
    public void onInvalidated() {
        refreshEmptyView();
    }

    private void refreshEmptyView() {
        if (listView.footerContent != null) {
            final int visibility = listView.footerContent.getVisibility();
            if (listView.adapter != null
                    && !listView.adapter.isEmpty()) {
                // Visibility is set only when it differs from the current value.
                if (visibility != View.VISIBLE) {
                    listView.footerContent.setVisibility(View.VISIBLE);
                }
            } else {
                if (visibility == View.VISIBLE) {
                    listView.footerContent.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
}
