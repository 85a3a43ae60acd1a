/*
 * Item list for one template's XML data source. The constructor synchronously parses the asset
 * file named by the id, each parsed item is appended, and the items element's name attribute is
 * kept as the template name.
 */
package com.baidu.lifenote.template.items;

import android.content.Context;

public class TemplateDataSource extends TemplateList implements TemplateDataListener {
	private String templateName;
	
	/**
     * 某个空间笔记模版的数据源列表
     * 
     * @param context
     * @param id: 空间笔记模版唯一标识
     */
	public TemplateDataSource(Context context, String id) {
		super(context);
		XmlDataSource data = new XmlDataSource(context, id);
		data.loadItems(this);
	}
	
	@Override
	public void onNameLoaded(String s) {
		templateName = s;
	}

	@Override
	public void onItemLoaded(DataItem item) {
		if (item != null) {
			addItem(item);
		}
	}
}
