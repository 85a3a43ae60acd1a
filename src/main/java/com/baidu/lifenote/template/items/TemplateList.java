/*
 * Growable list of template items behind ItemSource; subclasses fill it through addItem from their
 * loader callbacks.
 */
package com.baidu.lifenote.template.items;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * 笔记模版的数据列表项目，这里有addItem,getItem，等基本操作
 * 
 */
public class TemplateList implements ItemSource {
    /** 数据项列表 */
    private List items;

    /** 相当于加锁 */
    private final Object lock = new Object();

    /** 不为空时，新数据项加到这里而不是items */
    private List pendingItems;

    private Context context;

    public TemplateList(Context context) {
        init(context, new ArrayList());
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // A position outside 0 to getCount()-1 throws IndexOutOfBoundsException from the list.
        return items.get(position);
    }

    /**
     * 增加数据项方法
     * 
     * @param item
     */
    public void addItem(Object item) {
        // Adds take the lock and go to pendingItems when it is set, otherwise straight to the
        // visible list; getCount and getItem read items without the lock.
        synchronized (lock) {
            if (pendingItems != null) {
                pendingItems.add(item);
            } else {
                items.add(item);
            }
        }
    }

    /**
     * 初始化
     * 
     * @param context
     * @param items
     */
    private void init(Context context, List items) {
        this.context = context;
        this.items = items;
    }
}
