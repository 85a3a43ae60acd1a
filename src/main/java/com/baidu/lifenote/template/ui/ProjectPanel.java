/*
 * Shows data items as a paged grid of text labels and hands the tapped item to the listener with
 * result code 0. onAttach reads spacing and cell height, caps the row count to what fits in the
 * proxy's height and builds the pages. Cells are inflated from cell_project_panel and show the
 * item's name or hide the label. The toolbar items of this panel's type are selected while
 * attached and cleared on detach.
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
import com.baidu.lifenote.template.items.TemplateList;

import java.util.List;

public class ProjectPanel extends GridPanel {

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        verticalSpacing = activity.getResources().getDimensionPixelSize(R.dimen.grid_label_vertical_space);
        itemHeight = activity.getResources().getDimensionPixelSize(R.dimen.grid_label_cell_height);
        // Rows that fit: height 300, paddings 10 and 10, reserved 0, spacing 10 and item 40 give
        // 280 / 50 = 5, and the smaller of that and numRows is kept.
        numRows = Math.min(numRows, (getHeight() - topPadding - bottomPadding - reservedHeight) / (verticalSpacing + itemHeight));
        // Pages are split only after the row count is final, using numColumns * numRows items per
        // page.
        List<TemplateList> pages = splitPages(activity, numColumns * numRows);
        setPages(pages);
    }

    @Override
    public void onItemClick(int pagePosition, View sender, int position, long id) {
        PanelCallback listener = getListener();
        if (listener != null) {
            DataItem item = getItemAt(pagePosition, position);
            if (item != null) {
                listener.onResult(this, 0, item);
            }
        }
    }

    @Override
    public View onCreateView(ViewGroup container) {
        Context context = container.getContext();
        return LayoutInflater.from(context).inflate(R.layout.fragment_grid, container, false);
    }

    @Override
    protected GridView createGridView(View container, BaseAdapter adapter, int heightSpec) {
        GridView gridView = super.createGridView(container, adapter, heightSpec);
        if (gridView != null) {
            gridView.setNumColumns(numColumns);
            // Only columns and spacing are applied; paddings are not set here.
            gridView.setVerticalSpacing(verticalSpacing);
        }
        return gridView;
    }

    @Override
    public View getCellView(int pagePosition, DataItem item, View cellView, ViewGroup parent) {
        Context context = parent.getContext();
        // A recycled cell is reused; a new one is inflated only when none is given.
        if (cellView == null) {
            cellView = LayoutInflater.from(context).inflate(R.layout.cell_project_panel, null);
        }
        TextView labelView = (TextView) cellView.findViewById(R.id.project);
        // A null item leaves a recycled cell showing its previous label; a null name hides the
        // label.
        if (item != null) {
            String label = item.getName();
            if (label != null) {
                labelView.setText(label);
                labelView.setVisibility(View.VISIBLE);
            } else {
                labelView.setVisibility(View.GONE);
            }
        }
        return cellView;
    }

    @Override
    public void onSetup() {

    }

    @Override
    public void showToolBar() {
        ToolBar toolBar = getToolBar();
        if (toolBar != null) {
            toolBar.selectItemsByType(getType());
        }
    }

    @Override
    public void hideToolBar() {
        ToolBar toolBar = getToolBar();
        if (toolBar != null) {
            toolBar.clearItemsByType(getType());
        }
    }
}
