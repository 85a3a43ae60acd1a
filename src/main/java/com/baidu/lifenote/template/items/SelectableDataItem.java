/*
 * Base item plus a selected flag, false until set. readItem creates one for every item element
 * that has attributes but no range child.
 */
package com.baidu.lifenote.template.items;

/**
 * 可选择项数据基类,有选中状态
 *
 */
public class SelectableDataItem extends DataItem {
	protected boolean selected;

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
