package com.baidu.lifenote.ui.animation;

/**
 * 翻折动画监听器
 */
public interface InterpolatedTimeListener {

    /**
     * 翻折动画事件
     *
     * @param interpolatedTime 插值后的动画进度
     */
    void interpolatedTime(float interpolatedTime);
}
