/*
 * Read-only indexed access to loaded items, a count plus an item per position; TemplateList
 * implements it and TemplateCache hands it out.
 */
package com.baidu.lifenote.template.items;

public interface ItemSource {
	int getCount();
	Object getItem(int index);
}
