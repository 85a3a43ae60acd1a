/*
 * Interface to reset, set refreshing, complete a refresh, check whether refresh is possible, and
 * report Mode.
 */
package com.baidu.lifenote.ui.widget;

public interface RefreshController {

    void resetState();

    void setRefreshing(boolean refreshing);

    void completeRefresh();

    boolean canRefresh();

    /**
     * @return 刷新模式
     */
    PullToRefreshListView.Mode getMode();
}
