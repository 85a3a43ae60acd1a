/*
 * Scroll listener for PullToRefreshListView. When scrolling stops, it snaps the headerAbove row
 * fully open or closed. While scrolling, it reports fold progress. Once the last item is visible,
 * it starts loading more. It then forwards each event to the list's own scrollListener. The snap
 * works by posting message 1 with a pixel distance to listView.handler.
 */
package com.baidu.lifenote.ui.widget;

import android.widget.AbsListView;

class ListScrollListener implements AbsListView.OnScrollListener {

    final PullToRefreshListView listView;

    ListScrollListener(PullToRefreshListView listView) {
        this.listView = listView;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // 根据滚动状态来控制头部部件的展开／合并状态
        if (listView.headerAbove != null) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                // Only a row attached to a parent can be looked up; otherwise -1 skips the snap.
                int index = listView.headerAbove.getParent() != null
                        ? view.getPositionForView(listView.headerAbove) : -1;
                if (index != -1 && view.getFirstVisiblePosition() == index) {
                    // 如果正好悬浮在头部空格上
                    int height = listView.headerAbove.getBottom() -
                            view.getPaddingTop();
                    // height is the row's visible part. With integer division and a 100 px row, 70
                    // gives 140/100 = 1, so height becomes -30 and the scroll reopens the row; 40
                    // gives 0, so scrolling by 40 closes it.
                    if (height * 2 / listView.headerAbove.getHeight() != 0) {
                        // 如果超过空格一半，继续下拉到底部
                        height -= listView.headerAbove.getHeight();
                    }
                    // Zero means the row is already aligned, so fold end is reported without
                    // scrolling.
                    if (height != 0) {
                        // 移动到底部或顶部
                        listView.handler.obtainMessage(1,
                                height, 0).sendToTarget();
                    } else if (listView.foldListener != null) {
                        listView.foldListener.onFoldEnd();
                    }
                }
            } else {
                // 滑动视图
                if (listView.foldListener != null) {
                    listView.foldListener.onFoldStart();
                }
            }
        }

        // Forwarded after the fold handling, for every scroll state.
        if (listView.scrollListener != null) {
            listView.scrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

        // firstVisibleItem > 0 keeps a list that still shows its first row from auto-loading, and
        // the LOADING check avoids starting again while that state is set.
        if (listView.state != PullToRefreshListView.State.LOADING
                && listView.hasMore
                && listView.footerEnabled
                && firstVisibleItem > 0
                && totalItemCount > 0
                && firstVisibleItem + visibleItemCount == totalItemCount) {
            listView.startLoading();
        }

        // 跟随滚动视图
        if (listView.headerAbove != null) {
            int index = listView.headerAbove.getParent() != null
                    ? view.getPositionForView(listView.headerAbove) : -1;
            if (index != -1 && view.getFirstVisiblePosition() == index) {
                // 如果正好悬浮在头部空格上
                int height = listView.headerAbove.getBottom() -
                        view.getPaddingTop();
                if (listView.foldListener != null) {
                    // Fraction of the row still visible; for example, 50 of 100 px gives 0.5.
                    listView.foldListener.onFolding((float) height /
                            listView.headerAbove.getHeight());
                }
            }
        }

        if (listView.scrollListener != null) {
            listView.scrollListener.onScroll(view, firstVisibleItem,
                    visibleItemCount, totalItemCount);
        }
    }
}
