/*
 * Shows selectable action icons in a paged grid and reports each toggle to the panel callback.
 * onAttach sizes the pages to the rows that fit in the panel height, and getCellView draws each
 * icon with a check mark when its item is selected. onItemClick toggles one item at a time, using
 * selectedGroup and selectedPosition to remember the last toggled page and cell so that item can
 * be deselected on the next click. showToolBar and hideToolBar keep the toolbar in step, but leave
 * its selection alone while a sub-panel is showing.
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

import java.util.List;

public class ActionPanel extends GridPanel {

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Row height comes from the emotion icon dimension, so rows are sized the same way as in
        // the emotion grid.
        itemHeight = activity.getResources()
                .getDimensionPixelSize(R.dimen.grid_emotion_icon_height);
        // Caps the rows at how many fit. For example, a height of 400 minus paddings of 10 and 10
        // and a reserved 20 leaves 360, and 360 / (spacing 10 + item 80) gives 4, so a configured
        // 5 becomes 4 while 3 stays 3.
        numRows = Math.min(numRows, (getHeight() - topPadding - bottomPadding - reservedHeight)
                / (verticalSpacing + itemHeight));
        // Each page holds columns times rows items, so 4 columns and 4 rows give 16 per page.
        setPages(splitPages(activity, numColumns * numRows));
    }

    @Override
    public void onItemClick(int idx, View view, int position, long id) {
        PanelCallback callback = getListener();
        if (null == callback) {
            return;
        }
        List<BaseAdapter> adapters = getAdapters();
        if (null == adapters) {
            return;
        }

        // The old item is cleared only when the click lands on a different page or cell; clicking
        // the same cell again skips this, so the toggle below can switch it off.
        if (selectedGroup < adapters.size() && selectedGroup >= 0
                && (selectedGroup != idx || selectedPosition != position)) {
            // 清除上一次点击item的选中状态
            BaseAdapter selectPreAdapter = adapters.get(selectedGroup);
            // The previous position is checked against the adapter again because that page may now
            // hold fewer items.
            if (null != selectPreAdapter && selectedPosition < selectPreAdapter.getCount()
                    && selectedPosition >= 0) {
                DataItem preDataItem = (DataItem) selectPreAdapter.getItem(selectedPosition);
                if (preDataItem != null && preDataItem instanceof SelectableDataItem) {
                    ((SelectableDataItem) preDataItem).setSelected(false);
                    selectPreAdapter.notifyDataSetChanged();
                }
            }
        }
        // This check runs after the clearing step, so an out-of-range click still deselects the
        // previous item.
        if (idx >= adapters.size() || idx < 0) {
            return;
        }
        BaseAdapter adapter = adapters.get(idx);
        if (null == adapter || position >= adapter.getCount() || position < 0) {
            return;
        }
        DataItem dataItem = (DataItem) adapter.getItem(position);
        // Items that are not selectable are ignored and leave the remembered selection unchanged.
        if (dataItem != null && dataItem instanceof SelectableDataItem) {
            selectedGroup = idx;
            selectedPosition = position;

            SelectableDataItem item = (SelectableDataItem) dataItem;
            item.setSelected(!item.isSelected());
            adapter.notifyDataSetChanged();

            // 0 reports that the item became selected, and 2 reports that a second click on it
            // deselected it.
            int msg = 0;
            if (!item.isSelected()) {
                msg = 2;
            }
            callback.onResult(this, msg, dataItem);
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
        // The base class builds the grid; this only applies the panel's column count and row
        // spacing, and skips both when no grid comes back.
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
        // Recycled cells are reused as they are, so when dataItem is null the cell keeps whatever
        // icon and check mark it showed before.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.cell_action_panel, parent,
                    false);
        }

        ImageView image = (ImageView) convertView.findViewById(R.id.action);
        ImageView checkBoxImage = (ImageView) convertView.findViewById(R.id.checkbox);
        if (dataItem != null) {
            if (dataItem instanceof SelectableDataItem) {
                SelectableDataItem selectDataItem = (SelectableDataItem) dataItem;
                if (selectDataItem.isSelected()) {
                    checkBoxImage.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the check mark's space, so cells do not
                    // shift when the selection changes.
                    checkBoxImage.setVisibility(View.INVISIBLE);
                }
            }
            Bitmap bitmap = TemplateCache.getInstance(context).loadBitmap(dataItem.getIcon());
            if (bitmap != null) {
                image.setImageBitmap(bitmap);
                image.setVisibility(View.VISIBLE);
            } else {
                // Without a loaded bitmap the icon is removed from the layout entirely.
                image.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    @Override
    public void showToolBar() {
        ToolBar bar = getToolBar();
        // When returning from a sub-panel, the toolbar shows this panel's title with its bar
        // hidden instead of highlighting this panel's item.
        if (null != bar) {
            // 后退前为子面板上的情况
            if (isBackVisible()) {
                bar.setTitle(getTitle());
                bar.setBarVisible(false);
            } else {
                bar.selectItemsByType(getType());
            }
            if (getActivity() != null) {
                // Resets the DUREX_ACTION toolbar item to its normal, unpressed image each time
                // this panel is shown with an activity.
                bar.setItemImage(PanelType.DUREX_ACTION, R.drawable.positions_normal);
                bar.setItemPressed(PanelType.DUREX_ACTION, false);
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
