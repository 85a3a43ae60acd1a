/*
 * Lists a draft's attachments as template items. The constructor passes the name to
 * XmlDataSource.loadResources as the element key, so "image" yields one item per image resource
 * and "voice" yields the last attachment. Loading runs synchronously, and any other key leaves the
 * list empty.
 */
package com.baidu.lifenote.template.items;

import android.content.Context;

import com.baidu.lifenote.helper.Draft;

/**
 * 这个根据草稿资源，去加载数据
 * 
 */

public class DraftTemplate extends TemplateList implements TemplateDataListener {
    private String templateName;

    /**
     * 从草稿获取数据源项目列表
     * 
     * @param context
     * 
     * @param draftStelle
     * @param name
     */
    public DraftTemplate(Context context, Draft draftStelle, String name) {
        super(context);
        templateName = name;
        XmlDataSource data = new XmlDataSource(context, draftStelle);
        data.loadResources(this, templateName);
    }

    /** 草稿数据源不读取名字 */
    @Override
    public void onNameLoaded(String s) {
    }

    @Override
    public void onItemLoaded(DataItem item) {
        if (item != null) {
            addItem(item);
        }
    }
}
