/*
 * Bundle of panel settings that applyTo copies onto a Panel through its setters.
 */
package com.baidu.lifenote.template.ui;

import com.baidu.lifenote.template.items.ItemSource;

/**
 * 记录创建Panel面板的相关配置
 *
 */
public class PanelConfig implements Cloneable {

    protected PanelType panelType;

    // 标题栏中的标题
    protected String title;

    // 是否显示toolbar
    protected boolean showToolBar;

    // panel面板的事件回调监听器
    protected PanelCallback resultListener;

    // Panel的代理对象
    protected PanelProxy proxy;

    // 面板数据
    protected ItemSource panelData;

    // 显示的工具条
    protected ToolBar toolBar;

    /**
     * 使用当前的配置对象，去设置指定的Panel面板
     * 
     */
    public void applyTo(Panel panel) {
        // showToolBar feeds setBackVisible. The listener is set last, after type, title, proxy,
        // data and tool bar.
        panel.setType(this.panelType);
        panel.setBackVisible(showToolBar);
        panel.setTitle(this.title);
        panel.setProxy(this.proxy);
        panel.setData(this.panelData);
        panel.setToolBar(toolBar);
        panel.setListener(this.resultListener);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#clone()
     */
    @Override
    protected Object clone() {
        // The copy is shallow, so listener, proxy, data and tool bar are shared with the original.
        // A clone failure would print a trace and return null, but since the class implements
        // Cloneable, super.clone does not throw here.
        PanelConfig config = null;
        try {
            config = (PanelConfig)super.clone();
        }
        catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return config;
    }
}
