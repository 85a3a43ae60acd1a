package com.baidu.lifenote.template.ui;

/**
 * Template卡片回调接口
 *
 */
public interface CardCallback {

    /**
     * 卡片点击事件
     */
    void onCardResult(TemplateCard card, int eventCode, Object tag);
}
