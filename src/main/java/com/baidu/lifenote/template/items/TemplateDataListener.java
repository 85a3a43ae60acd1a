package com.baidu.lifenote.template.items;

/**
 * 这个接口响应模版加入数据之后的回调
 *
 */
public interface TemplateDataListener {
    /**
     * 当加入数据的时候的回调
     * @param item 数据源
     */
    void onItemLoaded(DataItem item);

    /**
     * 加入名字的时候回调
     * @param itemsname 数据源的名字
     */
    void onNameLoaded(String itemsname);
}
