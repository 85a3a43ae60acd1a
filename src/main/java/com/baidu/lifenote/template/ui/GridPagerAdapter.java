/*
 * Pager adapter that gives each page of the grid panel its own view. instantiateItem asks the
 * panel for a fresh page view, binds that page's adapter from the pages list through
 * createGridView, adds the view to the pager and returns it as the page key; destroyItem removes
 * it again.
 */
package com.baidu.lifenote.template.ui;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * 宫格面板所使用的翻页适配器
 *
 */
class GridPagerAdapter extends PagerAdapter {

    final GridPanel panel;

    /**
     * One BaseAdapter per page, in page order; null means no pages.
     */
    private List pages;

    /**
     * @return the pages
     */
    public List getPages() {
        return pages;
    }

    /**
     * @param pages the pages to set
     */
    public void setPages(List pages) {
        // Replacing the list does not refresh the pager by itself; getCount reads the new size the
        // next time the pager asks.
        this.pages = pages;
    }

    public GridPagerAdapter(GridPanel panel, Context context, List pages) {
        super();
        this.panel = panel;
        this.pages = pages;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View gridView = panel.onCreateView(container);

        // A position past the list still gets an empty page view, so the pager never receives
        // null.
        if (pages != null && position < pages.size()) {
            BaseAdapter adapter = (BaseAdapter)pages.get(position);
            panel.createGridView(gridView, adapter, position);
        }

        container.addView(gridView);

        return gridView;
    }

    @Override
    public int getCount() {
        return (pages != null) ? pages.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        // The page view itself is the key object, so an identity comparison is enough.
        return arg0 == arg1;
    }

}
