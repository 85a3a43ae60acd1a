/*
 * Builds a TagPanel and copies the builder's panel configuration onto it.
 */
package com.baidu.lifenote.template.ui;

/**
 * 生成标签面板的建造者对象
 *
 */
public class TagPanelBuilder extends PanelBuilder {

    public TagPanelBuilder(PanelConfig config) {
        super(config);
    }

    /* (non-Javadoc)
     * @see com.baidu.lifenote.template.ui.PanelBuilder#create()
     */
    @Override
    public Panel create() {
        return createTagPanel();
    }
    

    /**
     * 根据内部对象创建一个指定的面板对象
     */
    public TagPanel createTagPanel() {
        // Each call makes a new panel, and applyTo configures it before it is returned.
        TagPanel panel = new TagPanel();

        // 填充标签个性类实例
        this.config.applyTo(panel);

        return panel;
    }
}
