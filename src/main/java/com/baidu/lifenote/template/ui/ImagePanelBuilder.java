/*
 * Builds an ImagePanel and copies the builder's panel configuration onto it.
 */
package com.baidu.lifenote.template.ui;

/**
 * 创建图片特征面板对象的建造者对象
 *
 */
public class ImagePanelBuilder extends PanelBuilder {

    public ImagePanelBuilder(PanelConfig config) {
        super(config);
    }

    /* (non-Javadoc)
     * @see com.baidu.lifenote.template.ui.PanelBuilder#create()
     */
    @Override
    public Panel create() {
        return createImagePanel();
    }
    

    /**
     * 创建指定的图像面板对象
     */
    public ImagePanel createImagePanel() {
        // Each call makes a new panel, and applyTo configures it before it is returned.
        ImagePanel panel = new ImagePanel();

        // 填充图片控件个性信息
        this.config.applyTo(panel);

        return panel;
    }
}
