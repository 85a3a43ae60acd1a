/*
 * Adapts the note-type list for NoteTypePanel's grid. Circular icons are produced in the
 * background by AsyncCacheAdapter and kept in an LRU cache keyed by icon name plus selection
 * state. The four overridden hooks route the base class's generic objects to typed methods: getKey
 * to getLabel, loadResource to getThumbnail, bindView to the Bitmap overload and onResourceLoaded
 * to setThumbnail. The panel's emptyItem marks the add cell, which has no key, no thumbnail and a
 * fixed add icon.
 */
package com.baidu.lifenote.template.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.baidu.lifenote.R;
import com.baidu.lifenote.common.AppInfoUtil;
import com.baidu.lifenote.template.items.DataItem;
import com.baidu.lifenote.ui.adapter.AsyncCacheAdapter;
import com.baidu.lifenote.ui.helper.ClassifyManager;

import java.util.List;

class NoteTypeGridAdapter extends AsyncCacheAdapter {

    final NoteTypePanel panel;

    private List noteTypes;

    private GridView gridView;

    @Override
    protected View bindView(int position, View convertView, ViewGroup parent, Object dataObject) {
        return bindView(position, convertView, parent, (Bitmap)dataObject);
    }

    @Override
    protected boolean onResourceLoaded(int position, Object dataObject) {
        return setThumbnail(position, (Bitmap)dataObject);
    }

    @Override
    protected Object loadResource(int position) {
        return getThumbnail(position);
    }

    @Override
    protected Object getKey(int position) {
        return getLabel(position);
    }

    protected NoteTypeGridAdapter(NoteTypePanel panel, List nts) {
        // The capacity value is a tenth of the memory class expressed in bytes: a 64 MB class
        // gives round(0.1 × 67108864) = 6710886.
        super(new LruCache<Object, Object>(Math.round(0.1f * AppInfoUtil.getMemoryClassMb(panel.getActivity()) * 1024 * 1024)));
        this.panel = panel;
        this.noteTypes = nts;
    }

    public int getCount() {
        return noteTypes == null ? 0 : noteTypes.size();
    }

    public Object getItem(int position) {
        return noteTypes.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    protected String getLabel(int position) {
        DataItem mDataItem = (DataItem) noteTypes.get(position);
        String icon = null;
        // The add cell gets a null key and no cached icon.
        if(mDataItem == panel.emptyItem) {
            return null;
        }
        // The key gets an "_s" suffix when isSelected is true, so both icon variants are cached
        // separately.
        icon = mDataItem.getIcon() + (panel.isSelected(mDataItem) ? "_s": "");
        return icon;
    }

    protected Bitmap getThumbnail(int position) {
        DataItem mDataItem = (DataItem) noteTypes.get(position);
        Bitmap bitmap = null;
        if(mDataItem == panel.emptyItem) {
            return null;
        }
        bitmap =  ClassifyManager.getInstance(panel.getActivity())
                .createCircleIcon(mDataItem.getIcon(), true,
                        panel.isSelected(mDataItem));
        return bitmap;
    }

    protected View bindView(int position, View convertView,
            ViewGroup parent, Bitmap bitmap) {
        Context context = parent.getContext();
        // Keeps the last GridView seen so that setThumbnail can find on-screen cells; before any
        // bind, setThumbnail returns false for real types.
        if(parent instanceof GridView) {
            gridView = (GridView)parent;
        }

        TypeViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.cell_note_type_panel, parent, false);
            holder = new TypeViewHolder(this, convertView);
            convertView.setTag(holder);
        } else {
            holder = (TypeViewHolder) convertView.getTag();
        }
        DataItem mDataItem = (DataItem) noteTypes.get(position);

        // A null entry leaves the reused cell as it was.
        if (mDataItem != null) {
            if (mDataItem == panel.emptyItem) {
                holder.nameView.setText(R.string.com_add);
                // The add cell uses the same light gray as unselected types; selected types get
                // the darker gray.
                holder.nameView.setTextColor(0xFFCACACA);
                holder.iconView.setImageResource(R.drawable.note_type_panel_add_icon);
            } else {
                holder.nameView.setText(mDataItem.getName());
                if (panel.isSelected(mDataItem)) {
                    holder.nameView.setTextColor(0xFF9D9D9D);
                } else {
                    holder.nameView.setTextColor(0xFFCACACA);
                }
                holder.iconView.setImageBitmap(bitmap);
            }
        }
        return convertView;
    }

    protected boolean setThumbnail(int position, Bitmap bitmap) {
        DataItem mDataItem = (DataItem) noteTypes.get(position);
        if(mDataItem == panel.emptyItem) {
            // The add cell needs no thumbnail, so this returns true without touching any view.
            return true;
        }
        if (gridView == null) {
            return false;
        } else {
            // Converts the adapter position to a child index. For example, with first visible
            // position 8, position 10 is child 2. An off-screen position yields null and then
            // false.
            View view = gridView.getChildAt(position - gridView.getFirstVisiblePosition());
            if (view != null) {
                TypeViewHolder holder = (TypeViewHolder) view.getTag();
                holder.iconView.setImageBitmap(bitmap);
                return true;
            }
        }
       return false;
    }

}
