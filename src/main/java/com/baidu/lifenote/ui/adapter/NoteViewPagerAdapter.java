/*
 * Pages through notes, creating a NoteShowFragmnet per position from NoteHelper. currentPosition
 * is set by showNote and read by getItem, so a fragment created for the page being shown starts
 * expanded. showNote either hands the fragment's selected card data to the activity or expands the
 * fragment. getFragmentAt reaches the superclass's private fragment list by reflection to find
 * existing fragments. release closes the data source.
 */
package com.baidu.lifenote.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.lifenote.common.NoteLog;
import com.baidu.lifenote.helper.NoteHelper;
import com.baidu.lifenote.ui.activity.NoteShowActivity;
import com.baidu.lifenote.ui.fragment.NoteShowFragmnet;

import java.lang.reflect.Field;
import java.util.List;

public class NoteViewPagerAdapter extends FragmentStatePagerAdapter {
    public final static String TAG = NoteViewPagerAdapter.class.getSimpleName();

    private NoteHelper dataSource;
    private int currentPosition = 0;

    public NoteViewPagerAdapter(FragmentManager fm, NoteHelper dataSource) {
        super(fm);
        this.dataSource = dataSource;
    }

    public void showNote(NoteShowActivity showActivity, int position) {
        currentPosition = position;
        NoteShowFragmnet fragement = getFragmentAt(position);
        if (fragement != null) {
            NoteEditData data = fragement.getCardData();
            // Selected data goes to the activity, and otherwise the fragment is expanded. A
            // position with no fragment yet does nothing beyond recording the position.
            if (data != null && data.selected) {
                showActivity.notifyNoteDataReady(position, data);
            } else {
                fragement.setExpanded(true);
            }
        }
    }

    public NoteShowFragmnet getFragmentAt(int index) {
        NoteShowFragmnet fragment = null;
        // If the field is missing or cannot be read, the exception is printed and null is
        // returned.
        try {
            // FragmentStatePagerAdapter keeps its fragments in a private list
            Field f = FragmentStatePagerAdapter.class.getDeclaredField("mFragments");
            f.setAccessible(true);
            Object data = f.get(this);
            if (data != null && data instanceof List) {
                List<Fragment> fragments = (List<Fragment>) data;
                // The list holds only pages the superclass currently keeps. Indexes past its end,
                // or empty slots, give null.
                if (fragments.size() > index) {
                    Object obj = fragments.get(index);
                    if (obj != null && obj instanceof NoteShowFragmnet) {
                        fragment = (NoteShowFragmnet) obj;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fragment;
    }

    @Override
    public Fragment getItem(int position) {
        NoteShowFragmnet fragment = NoteShowFragmnet.newInstance(dataSource, position);
        if (currentPosition == position) {
            fragment.setExpanded(true);
        }
        return fragment;
    }

    @Override
    public int getCount() {
        // Requires dataSource to be non-null.
        return dataSource.getCount();
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        try {
            super.destroyItem(container, position, object);
        } catch (IllegalStateException e) {
            NoteLog.error(TAG, e.toString());
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        try {
            super.destroyItem(container, position, object);
        } catch (IllegalStateException e) {
            NoteLog.error(TAG, e.toString());
        }
    }

    /**
     * Closes the shared NoteHelper that was passed in at construction.
     */
    public void release() {
        if (dataSource != null) {
            dataSource.close();
        }
    }
}
