package com.baidu.lifenote.template.ui;

/**
 * 面板调用结果回调接口
 *
 */
public interface PanelCallback {
    
    /**
     * 用于当面板调用后返回结果时将结果值传递给调用者
     * 
     * @param source 面板对象
     * @param code 结果代码
     * @param data 任何类型的数据，由触发面板的回调接口决定
     */
    void onResult(Panel source, int code, Object data);
}
