/*
 * List adapter for one page of the grid panel that leaves view creation to the panel: each
 * position's item is cast to DataItem and handed, with the recycled view, to the panel's
 * getCellView.
 */
package com.baidu.lifenote.template.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.baidu.lifenote.template.items.DataItem;

import java.util.List;

/**
 * 用于配置宫格面板的宫格项目适配器
 *
 */
public class GridAdapter extends ArrayAdapter {

    final GridPanel panel;

    public GridAdapter(GridPanel panel, Context context, List objects) {
        // Resource id 0 is passed because getView never lets ArrayAdapter inflate a row itself.
        super(context, 0, objects);
        this.panel = panel;
    }

    /* (non-Javadoc)
     * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return panel.getCellView(position, (DataItem)getItem(position), convertView, parent);
    }

}
