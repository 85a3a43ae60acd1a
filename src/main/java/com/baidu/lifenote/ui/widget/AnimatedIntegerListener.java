package com.baidu.lifenote.ui.widget;

class AnimatedIntegerListener implements com.a.a.u {

    final PullToRefreshListView listView;

    AnimatedIntegerListener(PullToRefreshListView listView) {
        this.listView = listView;
    }

    @Override
    public void a(com.a.a.n animation) {
        // The animated value must be an Integer. It becomes the header margin.
        int value = (Integer) animation.e();
        listView.setHeaderMargin(value, false);
    }
}
