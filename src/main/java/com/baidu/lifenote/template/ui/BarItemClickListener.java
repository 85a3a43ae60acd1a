package com.baidu.lifenote.template.ui;

/**
 * 工具条中条目点击监听器
 *
 */
public interface BarItemClickListener {

    /**
     * 当工具条中某个条目被点击时返回对应的工具条条目对象
     */
    public void onBarItemClick(ToolBarItem item);
}
