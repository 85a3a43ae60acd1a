/*
 * Pager over a fixed list of prebuilt page views. instantiateItem adds a page's view to the pager
 * and returns that view as the page key, isViewFromObject matches keys by identity, and
 * destroyItem removes the view again. Views are never created or recycled here, and the list must
 * not be null.
 */
package com.baidu.lifenote.ui.adapter;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.List;

public class ViewPagerAdapter extends PagerAdapter {

    private List pageList;

    public ViewPagerAdapter(List pageList) {

        this.pageList = pageList;
    }

    @Override
    public int getCount() {

        // A null list throws here.
        return pageList.size();
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {

        return arg0 == arg1;
    }

    @Override
    public void startUpdate(View arg0) {
        
    }
    
    @Override
    public void finishUpdate(View arg0) {
        
    }

    /**
     * Finds the view by position in the list, ignoring the passed key object.
     */
    @Override
    public void destroyItem(View arg0, int arg1, Object arg2) {

        ((ViewPager) arg0).removeView((View) pageList.get(arg1));

    }

    /**
     * Adds no state of its own and defers to PagerAdapter.
     */
    @Override
    public Parcelable saveState() {

        return super.saveState();
    }

    @Override
    public void restoreState(Parcelable arg0, ClassLoader arg1) {

        super.restoreState(arg0, arg1);
    }

    /**
     * The view is added at child index 0; the pager places children by page position, not by child
     * order.
     */
    @Override
    public Object instantiateItem(View arg0, int arg1) {

        ((ViewPager) arg0).addView((View) pageList.get(arg1), 0);
        return pageList.get(arg1);
    }

}
