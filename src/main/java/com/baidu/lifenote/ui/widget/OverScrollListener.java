package com.baidu.lifenote.ui.widget;

/**
 * 过度区域消失侦听器
 */
public interface OverScrollListener {

    /**
     * 过度区域消失
     *
     * @param offset   当前过度区剩余区域
     * @param disposed 过度区是否消失
     */
    void onOverScroll(int offset, boolean disposed);

}
