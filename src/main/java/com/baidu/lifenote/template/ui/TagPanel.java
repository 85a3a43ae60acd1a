/*
 * Shows tags as a paged grid of icons and lets the user select up to six of them. onAttach derives
 * the row count from the panel height and the icon height, and showToolBar repaginates and
 * rebuilds selectedTags from the data source's selected flags. Each click on a selectable item
 * flips its selected flag, adds or removes its identifier in selectedTags, redraws that section's
 * adapter, and reports the list to the panel callback with result code 0. hideToolBar reports the
 * list with code 3 and then empties it, so selectedTags and the items' flags are expected to agree
 * while the panel is shown.
 */
package com.baidu.lifenote.template.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.baidu.lifenote.R;
import com.baidu.lifenote.template.items.DataItem;
import com.baidu.lifenote.template.items.ItemSource;
import com.baidu.lifenote.template.items.SelectableDataItem;
import com.baidu.lifenote.ui.helper.TagManager;

import java.util.ArrayList;
import java.util.List;

public class TagPanel extends GridPanel {
    // 最多选择的标签个数
    private static final int MAX_SELECTED_TAG_COUNT = 6;

    // 选中的tag(保存tag id)
    private List selectedTags = new ArrayList();


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // 读取icon的高度
        itemHeight = activity.getResources().getDimensionPixelSize(R.dimen.grid_tag_icon_height);

        // 计算行数
        int panelHeight = getHeight() - topPadding - bottomPadding;
        // The grid_tag_icon_height read just above feeds the row division below, so a taller icon
        // dimension gives fewer rows.
        panelHeight -= reservedHeight;// 移除gridview上下留白的height
        // Both paddings and reservedHeight are already removed from panelHeight. Math.min keeps the
        // configured numRows as an upper bound. Example: panelHeight 500, spacing 10, itemHeight
        // 90 gives 500 / 100 = 5 rows. A panel shorter than one row gives 0.
        numRows = Math.min(numRows, panelHeight / (verticalSpacing + itemHeight));
        // The grid is sized for numRows * numColumns cells, e.g. 3 rows of 5 columns is 15
        // cells.
        setPages(splitPages(activity, numRows * numColumns));
    }

    @Override
    public void onItemClick(int sectionIndex, View view, int position, long id) {
        // Without a listener the click is ignored entirely: no selection changes and no toast is
        // shown.
        PanelCallback callback = getListener();
        if (callback == null) {
            return;
        }
        // Null positions and items that are not SelectableDataItem do nothing and trigger no
        // callback.
        final DataItem dataItem = getItemAt(sectionIndex, position);
        if (dataItem != null && dataItem instanceof SelectableDataItem) {
            String tagId = dataItem.getIdentifier();
            // tagId is a String, so the raw List's contains and remove(Object) match by equals
            // rather than by index.
            if (selectedTags.contains(tagId)) {
                selectedTags.remove(tagId);
                SelectableDataItem item = (SelectableDataItem) dataItem;
                item.setSelected(false);
                List adapters = getAdapters();
                // The bounds check keeps an out-of-range section from throwing;
                // notifyDataSetChanged makes getCellView redraw the checkbox from the new flag.
                if (adapters != null && sectionIndex < adapters.size() && sectionIndex >= 0) {
                    BaseAdapter adapter = (BaseAdapter) adapters.get(sectionIndex);
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else {
                // The cap applies only when adding; removing is always allowed. With six tags
                // selected, a seventh click shows the warning with 6 put into the string's format
                // placeholder and returns before the callback, so nothing changes.
                if (selectedTags.size() >= MAX_SELECTED_TAG_COUNT) {
                    FragmentActivity activity = getProxy().getActivity();
                    if (activity != null) {
                        String str = getString(R.string.pick_tag_max_count_warning);
                        str = String.format(str, MAX_SELECTED_TAG_COUNT);
                        Toast.makeText(activity, str, Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                selectedTags.add(tagId);
                SelectableDataItem item = (SelectableDataItem) dataItem;
                item.setSelected(true);
                List adapters = getAdapters();
                if (adapters != null && sectionIndex < adapters.size() && sectionIndex >= 0) {
                    BaseAdapter adapter = (BaseAdapter) adapters.get(sectionIndex);
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            // Result code 0 is sent after every toggle. The list object itself is passed, so a
            // receiver that keeps it will see later changes, including the clear in hideToolBar.
            callback.onResult(this, 0, selectedTags);
        }

    }

    public void onHide(boolean isEscape) {
    }

    @Override
    public void onSetup() {
    }

    @Override
    public View onCreateView(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return inflater.inflate(R.layout.fragment_grid, parent, false);
    }

    /**
     * Applies the same numColumns and verticalSpacing that onAttach used for its row count, so
     * each page of numRows * numColumns items fits the grid as laid out.
     */
    @Override
    protected GridView createGridView(View fragmentView, BaseAdapter adapter, int type) {
        GridView gridView = super.createGridView(fragmentView, adapter, type);

        if (gridView != null) {
            gridView.setNumColumns(numColumns);
            gridView.setVerticalSpacing(verticalSpacing);
        }

        return gridView;
    }

    /**
     * Recycles convertView when given one. The checkbox uses INVISIBLE rather than GONE, so cells
     * keep the same layout whether selected or not. When item is null the recycled view is
     * returned as is, still showing its previous content.
     */
    @Override
    public View getCellView(int sectionIndex, DataItem item, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.cell_tag_panel, parent, false);
        }
        ImageView imageView = (ImageView) convertView.findViewById(R.id.tag_image_view);
        ImageView checkboxImageView = (ImageView) convertView.findViewById(R.id.checkbox);
        if (item != null) {
            if (item instanceof SelectableDataItem) {
                SelectableDataItem selectableTagDataItem = (SelectableDataItem) item;
                checkboxImageView.setVisibility(selectableTagDataItem.isSelected()
                        ? View.VISIBLE : View.INVISIBLE);
            }

            // Bitmaps are looked up by the item's identifier; with no bitmap the image is hidden
            // instead of showing a stale one from a recycled cell.
            TagManager imageWorker = TagManager.getInstance(context);
            Bitmap bitmap = imageWorker.getBitmap(item.getIdentifier());
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.INVISIBLE);
            }
        }
        return convertView;
    }


    @Override
    public void showToolBar() {
        // 选中toolbar
        ToolBar toolBar = getToolBar();
        // Without a toolbar the rest of showToolBar is skipped, including rebuilding selectedTags.
        if (toolBar == null) {
            return;
        }

        // Marks this panel's type on the toolbar: matching items are enabled with their arrow
        // shown, others are disabled.
        toolBar.selectItemsByType(getType());

        // 修改toolbar
        FragmentActivity activity = getProxy().getActivity();
        if (activity != null) {
            toolBar.setTitle(activity.getResources()
                    .getString(R.string.toolbar_choose_tag));
            // The item strip is hidden and the hide control shows as text while tags are being
            // picked.
            toolBar.setBarVisible(false);
            toolBar.setHideButtonVisible(true);

            // 修改grid高度
            int numRows = this.numRows;
            // Repaginates with the row count stored by onAttach, not a fresh height calculation.
            setPages(splitPages(activity, numRows * numColumns));

            ItemSource dataSource = getData();
            if (dataSource != null) {
                // Cleared and refilled so the list mirrors the items' flags in data-source order;
                // for example, if items 2 and 5 are selected the list holds their two identifiers,
                // which also restores the count the six-tag cap checks.
                selectedTags.clear();
                int count = dataSource.getCount();
                for (int i = 0; i < count; i++) {
                    DataItem dataItem = (DataItem) dataSource.getItem(i);
                    if (dataItem != null && dataItem instanceof SelectableDataItem) {
                        SelectableDataItem item = (SelectableDataItem) dataItem;
                        if (item.isSelected()) {
                            selectedTags.add(dataItem.getIdentifier());
                        }
                    }
                }
            }
        }
    }

    @Override
    public void hideToolBar() {
        // 取消toolbar选中状态
        ToolBar toolBar = getToolBar();
        if (toolBar != null) {
            toolBar.clearItemsByType(getType());
        }

        PanelCallback callback = getListener();
        if (callback != null) {
            // The callback runs before the clear below, so it receives the final selection for
            // this showing.
            callback.onResult(this, 3, selectedTags);
        }
        selectedTags.clear();
    }
}
