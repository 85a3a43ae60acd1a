/*
 * Shows event labels in a paged grid and reports the tapped item to the panel callback. Unlike the
 * icon panels, onAttach replaces the vertical spacing and row height with label dimensions before
 * working out how many rows fit. Cells show the item's name instead of an image. Selection goes
 * through the base class, and the toolbar methods leave the toolbar's selection alone while a
 * sub-panel is showing.
 */
package com.baidu.lifenote.template.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.baidu.lifenote.R;
import com.baidu.lifenote.template.items.DataItem;
import com.baidu.lifenote.template.items.SelectableDataItem;

public class EventPanel extends GridPanel {

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The spacing must be set before the row calculation below, which divides by it.
        verticalSpacing = activity.getResources()
                .getDimensionPixelSize(R.dimen.grid_label_vertical_space);
        itemHeight = activity.getResources().getDimensionPixelSize(R.dimen.grid_label_cell_height);
        // For example, 300 pixels left over with spacing 12 and cell height 48 fits 300 / 60 = 5
        // rows.
        numRows = Math.min(numRows, (getHeight() - topPadding - bottomPadding - reservedHeight)
                / (verticalSpacing + itemHeight));
        setPages(splitPages(activity, numColumns * numRows));
    }

    @Override
    public void onItemClick(int idx, View view, int position, long id) {
        PanelCallback callback = getListener();
        if (null != callback) {
            // Nothing is selected or reported when no item is found at that page and position.
            DataItem item = getItemAt(idx, position);
            if (null != item) {
                selectItem(idx, position);
                // Reports code 0 for every tap on an item.
                callback.onResult(this, 0, item);
            }
        }
    }

    @Override
    public void onSetup() {
        // do nothing
    }

    @Override
    public View onCreateView(ViewGroup container) {
        return LayoutInflater.from(container.getContext()).inflate(R.layout.fragment_grid,
                container, false);
    }

    @Override
    protected GridView createGridView(View layout, BaseAdapter adapter, int idx) {
        GridView grid = super.createGridView(layout, adapter, idx);
        if (null != grid) {
            grid.setNumColumns(numColumns);
            grid.setVerticalSpacing(verticalSpacing);
        }
        return grid;
    }

    @Override
    public View getCellView(int position, DataItem dataItem, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        // A recycled cell is reused as it is; when dataItem is null it keeps its previous label
        // and check mark.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.cell_event_panel, null);
        }

        TextView label = (TextView) convertView.findViewById(R.id.event);
        // The check mark is handled as a plain View because only its visibility changes.
        View checkBoxImage = convertView.findViewById(R.id.checkbox);

        if (dataItem != null) {
            if (dataItem instanceof SelectableDataItem) {
                SelectableDataItem selectDataItem = (SelectableDataItem) dataItem;
                if (selectDataItem.isSelected()) {
                    checkBoxImage.setVisibility(View.VISIBLE);
                } else {
                    checkBoxImage.setVisibility(View.INVISIBLE);
                }
            }

            String text = dataItem.getName();
            // A null name hides the label entirely.
            if (text != null) {
                label.setText(text);
                label.setVisibility(View.VISIBLE);
            } else {
                label.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    @Override
    public void showToolBar() {
        ToolBar bar = getToolBar();
        if (null != bar) {
            // 如果在子面板上，后退前的标题
            if (isBackVisible()) {
                bar.setTitle(getTitle());
                bar.setBarVisible(false);
            } else {
                // Otherwise this panel's own toolbar item is highlighted.
                bar.selectItemsByType(getType());
            }
        }
    }

    @Override
    public void hideToolBar() {
        ToolBar bar = getToolBar();
        // 若此时在子面板上，则不清图标上的选中态
        if (null != bar && !isBackVisible()) {
            bar.clearItemsByType(getType());
        }
    }
}
