/*
 * Shows emotion icons in a paged grid and reports the tapped item to the panel callback. onAttach
 * sizes the pages to the rows that fit in the panel height, and getCellView draws each icon with a
 * check mark for selected items. onItemClick hands selection to the base class before reporting.
 * The toolbar methods leave the toolbar's selection alone while a sub-panel is showing.
 */
package com.baidu.lifenote.template.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.baidu.lifenote.R;
import com.baidu.lifenote.template.items.DataItem;
import com.baidu.lifenote.template.items.SelectableDataItem;
import com.baidu.lifenote.template.items.TemplateCache;

public class EmotiomPanel extends GridPanel {
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        itemHeight = activity.getResources()
                .getDimensionPixelSize(R.dimen.grid_emotion_icon_height);
        // Rows are capped to what fits: the available height divided by spacing plus icon height,
        // for example 360 / (10 + 80) = 4.
        numRows = Math.min(numRows, (getHeight() - topPadding - bottomPadding - reservedHeight)
                / (verticalSpacing + itemHeight));
        // Each page holds columns times rows items.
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
                // Always reports code 0; this panel never sends the deselect code.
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
        // Applies this panel's column count and spacing to the grid the base class builds.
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
        // Recycled cells keep their previous icon and check mark when dataItem is null.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.cell_emotion_panel, parent,
                    false);
        }
        ImageView image = (ImageView) convertView.findViewById(R.id.emotion);
        ImageView checkBoxImage = (ImageView) convertView.findViewById(R.id.checkbox);

        if (dataItem != null) {
            if (dataItem instanceof SelectableDataItem) {
                SelectableDataItem selectDataItem = (SelectableDataItem) dataItem;
                if (selectDataItem.isSelected()) {
                    checkBoxImage.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE keeps the check mark's space, so the icon does not shift.
                    checkBoxImage.setVisibility(View.INVISIBLE);
                }
            }
            Bitmap bitmap = TemplateCache.getInstance(context).loadBitmap(dataItem.getIcon());
            if (bitmap != null) {
                image.setImageBitmap(bitmap);
                image.setVisibility(View.VISIBLE);
            } else {
                // A missing bitmap removes the icon from the layout.
                image.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    @Override
    public void showToolBar() {
        ToolBar bar = getToolBar();
        if (null != bar) {
            // 如果后退之前为子面板，则显示标题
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
