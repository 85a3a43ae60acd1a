/*
 * Lookup tables that turn the ordinals of PullToRefreshListView.Mode and State into fixed case
 * numbers, so a switch on these numbers keeps its meaning if the enum constants are reordered.
 * Each array is sized by values().length, so every ordinal is a valid index, and a constant left
 * unassigned keeps 0, which matches no numbered case. Each assignment sits in its own try block:
 * if a constant is absent at run time, NoSuchFieldError is swallowed and only that slot stays 0.
 */
package com.baidu.lifenote.ui.widget;

/**
 * 枚举序号到 switch 分支的映射
 */
class ModeStateSwitchMap {

    /**
     * REFRESH maps to 1 and TIP maps to 2.
     */
    static final int[] $SwitchMap$com$baidu$lifenote$ui$widget$PullToRefreshListView$Mode =
            new int[PullToRefreshListView.Mode.values().length];

    /**
     * The seven states map to 1 through 7 in the order assigned below.
     */
    static final int[] $SwitchMap$com$baidu$lifenote$ui$widget$PullToRefreshListView$State;

    static {
        try {
            $SwitchMap$com$baidu$lifenote$ui$widget$PullToRefreshListView$Mode[PullToRefreshListView.Mode.REFRESH.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$baidu$lifenote$ui$widget$PullToRefreshListView$Mode[PullToRefreshListView.Mode.TIP.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$com$baidu$lifenote$ui$widget$PullToRefreshListView$State =
                new int[PullToRefreshListView.State.values().length];
        try {
            $SwitchMap$com$baidu$lifenote$ui$widget$PullToRefreshListView$State[PullToRefreshListView.State.PULL_TO_REFRESH.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$baidu$lifenote$ui$widget$PullToRefreshListView$State[PullToRefreshListView.State.RELEASE_TO_REFRESH.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$baidu$lifenote$ui$widget$PullToRefreshListView$State[PullToRefreshListView.State.RELEASE_TO_UPDATE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$baidu$lifenote$ui$widget$PullToRefreshListView$State[PullToRefreshListView.State.FOOTER_DRAG.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$baidu$lifenote$ui$widget$PullToRefreshListView$State[PullToRefreshListView.State.REFRESHING.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$baidu$lifenote$ui$widget$PullToRefreshListView$State[PullToRefreshListView.State.UPDATING.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$baidu$lifenote$ui$widget$PullToRefreshListView$State[PullToRefreshListView.State.LOADING.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
        }
    }
}
