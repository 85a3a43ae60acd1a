package com.baidu.lifenote.template.ui;

import android.content.Context;
import android.view.View;

import com.baidu.lifenote.template.scene.TemplateProvider;

/**
 * 模板卡片抽象类，用于实现各类模板卡片的展示与交互
 *
 */
public abstract class TemplateCard {

    protected CardType cardType;
    protected Context context;
    protected View cardView;
    protected CardCallback callback;

    /**
     * 根据上下文对象和模板构造一个卡片对象
     */
    public TemplateCard(Context context, TemplateProvider provider) {
        // The context is assigned before initView because initView already needs it to inflate the
        // card.
        this.context = context;
        // initView runs inside this constructor, before any subclass field initializers. A
        // subclass field set in initView must therefore have no initializer, or the initializer
        // would overwrite it.
        initView(provider);
    }

    /**
     * @return the cardType
     */
    public CardType getCardType() {
        return cardType;
    }

    /**
     * 设置卡片类型
     * @param cardType the cardType to set
     */
    public void setCardType(CardType cardType) {
        this.cardType = cardType;
    }

    /**
     * @return the cardView
     */
    public View getCardView() {
        return cardView;
    }

    /**
     * @return the callback
     */
    public CardCallback getCallback() {
        return callback;
    }

    /**
     * @param callback the callback to set
     */
    public void setCallback(CardCallback callback) {
        this.callback = callback;
    }

    /**
     * 初始化卡片形象，子类必须实现
     */
    public abstract void initView(TemplateProvider template);

}
