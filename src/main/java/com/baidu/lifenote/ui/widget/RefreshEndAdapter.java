package com.baidu.lifenote.ui.widget;

class RefreshEndAdapter extends com.a.a.c {

    final PullToRefreshListView listView;

    RefreshEndAdapter(PullToRefreshListView listView) {
        this.listView = listView;
    }

    @Override
    public void c(com.a.a.a animation) {
        // State is set first, then bouncingFooter is cleared.
        listView.
                setState(PullToRefreshListView.State.PULL_TO_REFRESH);
        listView.bouncingFooter = false;
    }
}
