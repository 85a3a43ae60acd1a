/*
 * Forwards grid cell clicks to the grid panel, adding the page index that is stored as an Integer
 * tag on the clicked grid view.
 */
package com.baidu.lifenote.template.ui;

import android.view.View;
import android.widget.AdapterView;

/**
 * 宫格项点击监听器封装类
 *
 */
class GridItemClickListener implements AdapterView.OnItemClickListener {

    final GridPanel panel;

    GridItemClickListener(GridPanel panel) {
        this.panel = panel;
    }

    /* (non-Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The parent must carry an Integer tag, or the cast or unboxing throws.
        panel.onItemClick(((Integer)parent.getTag()).intValue(), view, position, id);
    }
}
