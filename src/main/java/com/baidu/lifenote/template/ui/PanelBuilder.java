/*
 * Base for the panel builders. It holds one PanelConfig, lets setData store panel data on it, and
 * leaves create to subclasses, which apply the config to a new panel.
 */
package com.baidu.lifenote.template.ui;

import com.baidu.lifenote.template.items.ItemSource;

/**
 * 面板构建器
 *
 */
public abstract class PanelBuilder {

    protected PanelConfig config;

    public PanelBuilder(PanelConfig config) {
        this.config = config;
    }

    /**
     * 设置面板对应的数据
     */
    public PanelBuilder setData(ItemSource source) {
        // The config is shared, not copied, so this data also reaches any other builder holding
        // the same config.
        this.config.panelData = source;
        return this;
    }

    /**
     * 创建一个面板
     */
    public abstract Panel create();
}
