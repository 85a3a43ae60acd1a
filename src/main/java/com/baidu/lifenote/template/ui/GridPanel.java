/*
 * Splits the panel's ItemSource into pages, builds one BaseAdapter per page and shows the pages in
 * a ViewPager through GridPagerAdapter. The usual order is splitPages, then setPages, with
 * onCreateView able to run before or after: whichever of setPages and onCreateView runs second
 * attaches the current pager adapter. Selection is kept twice, as the selected flag on
 * SelectableDataItem objects and as selectedGroup/selectedPosition, and every selection change
 * refreshes all page adapters. createGridView binds a subclass's page view, which must be a
 * GridView, to its page adapter and the shared click listener.
 */
package com.baidu.lifenote.template.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.baidu.lifenote.R;
import com.baidu.lifenote.template.items.DataItem;
import com.baidu.lifenote.template.items.ItemSource;
import com.baidu.lifenote.template.items.SelectableDataItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 宫格面板：把面板数据按 numColumns * numRows 分页，每页一个宫格，放在可左右翻页的 ViewPager 中。
 * 子类提供每页的视图（根视图为 GridView 的布局）、宫格项视图和点击处理。
 */
public abstract class GridPanel extends Panel {

    // 每页的行数和列数，由控制器通过 setRows/setColumns 设置
    protected int numRows = 4;
    protected int numColumns = 4;

    // 宫格项高度和行距
    protected int itemHeight;
    protected int verticalSpacing;

    // 上下留白以及需要预留的高度
    protected int topPadding;
    protected int bottomPadding;
    protected int reservedHeight;

    // 当前选中项所在的页和位置
    protected int selectedGroup = -1;
    /**
     * Both stay -1 until selectItem or setSelectedPage runs; setSelectedPage changes only the
     * page, so selectedPosition can still belong to an earlier page.
     */
    protected int selectedPosition = -1;

    protected ViewPager pager;
    protected GridPagerAdapter adapter;

    // 每页一个适配器
    private List<BaseAdapter> adapters;

    /**
     * Stores the value only; pages already built keep their old size until splitPages and setPages
     * run again.
     */
    public void setRows(int rows) {
        numRows = rows;
    }

    public void setColumns(int columns) {
        numColumns = columns;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Read at attach time, so the spacing is known before any page view is created.
        verticalSpacing = activity.getResources().getDimensionPixelSize(R.dimen.grid_label_vertical_space);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pager = new ViewPager(getActivity());
        // Reuses the adapter setPages built if it ran first; otherwise the new adapter wraps the
        // adapters list as it stands, which is null if setPages has not run.
        if (adapter == null) {
            adapter = new GridPagerAdapter(this, getActivity(), adapters);
        }
        pager.setAdapter(adapter);
        return pager;
    }

    /**
     * 把面板数据按每页 n 项分页，每页是一个 DataItem 列表。n 不足一项时（没有放下一行的高度）全部放在一页。
     */
    public List splitPages(Context context, int n) {
        List pages = new ArrayList();
        ItemSource source = getData();
        if (source != null) {
            int count = source.getCount();
            // A non-positive n puts everything on one page: count 10 with n 4 gives pages of 4, 4
            // and 2, while n 0 gives one page of 10. An empty or missing source gives an empty
            // list.
            int size = n > 0 ? n : count;
            List page = null;
            for (int i = 0; i < count; i++) {
                // Opens a new page before the first item and whenever the current page is full.
                if (page == null || page.size() >= size) {
                    page = new ArrayList(size);
                    pages.add(page);
                }
                page.add(source.getItem(i));
            }
        }
        return pages;
    }

    /**
     * 为每页建立适配器并装入翻页器
     */
    public void setPages(List pages) {
        // Replaces every page adapter; null pages leaves zero pages.
        adapters = new ArrayList<BaseAdapter>();
        if (pages != null) {
            for (Object page : pages) {
                adapters.add(createAdapter(getActivity(), (List) page));
            }
        }
        // A fresh pager adapter each call; it goes onto the pager now if the view exists, else
        // onCreateView attaches it.
        adapter = new GridPagerAdapter(this, getActivity(), adapters);
        if (pager != null) {
            pager.setAdapter(adapter);
        }
    }

    public List<BaseAdapter> getAdapters() {
        return adapters;
    }

    protected BaseAdapter createAdapter(Context context, List page) {
        return new GridAdapter(this, context, page);
    }

    /**
     * Returns null for a page or position out of range, or for an item that is not a DataItem.
     */
    public DataItem getItemAt(int page, int position) {
        if (adapters != null && page >= 0 && page < adapters.size()) {
            BaseAdapter pageAdapter = adapters.get(page);
            if (position >= 0 && position < pageAdapter.getCount()) {
                Object item = pageAdapter.getItem(position);
                if (item instanceof DataItem) {
                    return (DataItem) item;
                }
            }
        }
        return null;
    }

    /**
     * 单选：清除其他项的选中状态，选中指定页的指定项并刷新
     */
    public void selectItem(int page, int position) {
        if (adapters == null) {
            return;
        }
        // Clears items on every page, not only the target page, so at most one item stays selected
        // across all pages.
        for (BaseAdapter pageAdapter : adapters) {
            for (int i = 0; i < pageAdapter.getCount(); i++) {
                Object item = pageAdapter.getItem(i);
                if (item instanceof SelectableDataItem) {
                    ((SelectableDataItem) item).setSelected(false);
                }
            }
        }
        // With an invalid page or position nothing is selected, yet the indexes below are still
        // recorded.
        DataItem item = getItemAt(page, position);
        if (item instanceof SelectableDataItem) {
            ((SelectableDataItem) item).setSelected(true);
        }
        selectedGroup = page;
        selectedPosition = position;
        notifyAdapters();
    }

    /**
     * 记录选中项所在的页并刷新所有页
     */
    public void setSelectedPage(int page) {
        selectedGroup = page;
        notifyAdapters();
    }

    /**
     * Does nothing before onCreateView has created the pager.
     */
    public void setPage(int page) {
        if (pager != null) {
            pager.setCurrentItem(page);
        }
    }

    private void notifyAdapters() {
        if (adapters != null) {
            for (BaseAdapter pageAdapter : adapters) {
                pageAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * 绑定一页：页视图须为 GridView，tag 记录页号供点击时使用
     */
    protected GridView createGridView(View view, BaseAdapter pageAdapter, int page) {
        GridView gridView = null;
        // A page view that is not a GridView gets no adapter or listener, and null is returned.
        if (view instanceof GridView) {
            gridView = (GridView) view;
            gridView.setTag(Integer.valueOf(page));
            gridView.setAdapter(pageAdapter);
            gridView.setOnItemClickListener(new GridItemClickListener(this));
        }
        return gridView;
    }

    @Override
    public void setPanelVisible(boolean visible) {
    }

    /**
     * 创建一页的视图
     */
    public abstract View onCreateView(ViewGroup container);

    /**
     * 宫格项视图
     */
    public abstract View getCellView(int position, DataItem item, View convertView, ViewGroup parent);

    /**
     * 宫格项点击
     */
    public abstract void onItemClick(int page, View view, int position, long id);
}
