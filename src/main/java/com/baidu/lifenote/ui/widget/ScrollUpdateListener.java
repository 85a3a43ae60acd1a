package com.baidu.lifenote.ui.widget;

class ScrollUpdateListener implements com.a.a.u {

    final PullToRefreshListView listView;

    ScrollUpdateListener(PullToRefreshListView listView) {
        this.listView = listView;
    }

    @Override
    public void a(com.a.a.n animation) {
        // The animated value must be an Integer. It becomes the footer padding.
        int value = (Integer) animation.e();
        listView.setFooterPadding(value, false);
    }
}
