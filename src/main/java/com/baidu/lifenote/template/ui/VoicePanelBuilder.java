package com.baidu.lifenote.template.ui;

/**
 * 生成语音面板的建造者对象
 *
 */
public class VoicePanelBuilder extends PanelBuilder {

    public VoicePanelBuilder(PanelConfig config) {
        super(config);
    }

    /* (non-Javadoc)
     * @see com.baidu.lifenote.template.ui.PanelBuilder#create()
     */
    @Override
    public Panel create() {
        return createVoicePanel();
    }
    

    /**
     * 根据内部对象创建一个指定的语音面板对象
     */
    public VoicePanel createVoicePanel() {
        // Each call builds a new panel, but it shares all configured references with other panels
        // from the same config.
        VoicePanel panel = new VoicePanel();

        // 填充语音面板个性类实例
        this.config.applyTo(panel);

        return panel;
    }
}
