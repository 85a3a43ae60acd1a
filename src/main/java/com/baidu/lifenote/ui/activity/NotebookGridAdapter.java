/*
 * Supplies the category icons shown in NotebookEditActivity's grid, one Classify per item.
 * AsyncCacheAdapter drives it: getKey names each entry by category name and loadResource builds a
 * two-state icon. bindView fills the item view, and onResourceLoaded pushes a late-loaded icon
 * into the matching visible item. selectedPosition marks which icon is drawn in the selected state
 * and is shared by both view paths.
 */
package com.baidu.lifenote.ui.activity;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.baidu.lifenote.R;
import com.baidu.lifenote.common.AppInfoUtil;
import com.baidu.lifenote.ui.adapter.AsyncCacheAdapter;
import com.baidu.lifenote.ui.helper.Classify;
import com.baidu.lifenote.ui.helper.ClassifyManager;

import java.util.List;

/**
 * @ClassName NotebookGridAdapter
 * @Description 分类列表的适配器
 */
class NotebookGridAdapter extends AsyncCacheAdapter {
    final NotebookEditActivity activity;
    private LayoutInflater inflater;
    private List classifies;
    /**
     * -1 means nothing is selected.
     */
    private int selectedPosition = -1;

    /**
     * The cache limit is 10% of the app memory class in bytes, rounded: a 64 MB class gives 0.1 *
     * 64 * 1048576 = 6710886.4, so 6710886.
     */
    public NotebookGridAdapter(NotebookEditActivity notebookeditactivity, LayoutInflater layoutinflater, List list) {
        // Math.round函数就是对四舍五入函数
        super(new LruCache(Math.round(0.1F *
                (float) AppInfoUtil.getMemoryClassMb(notebookeditactivity) * 1024F * 1024F)));
        activity = notebookeditactivity;
        inflater = layoutinflater;
        classifies = list;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int position) {
        // Passing -1 always goes through, even when the selection is already -1, so the grid is
        // redrawn.
        if (position != selectedPosition || position == -1) {
            // If the stored selection is not below the item count, the call returns without
            // changing it.
            if (selectedPosition >= getCount()) {
                return;
            }
            selectedPosition = position;
            notifyDataSetChanged();
        }
    }

    @Override
    protected View bindView(int i, View view, ViewGroup viewgroup, Object obj) {
        return this.createItemView(i, view, viewgroup, (Drawable) obj);
    }

    @Override
    protected boolean onResourceLoaded(int i, Object obj) {
        return this.updateVisibleItem(i, (Drawable) obj);
    }

    @Override
    public int getCount() {
        return classifies.size();
    }

    @Override
    public Object getItem(int position) {
        return classifies.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from Classify.hashCode, so two categories with equal hashes share an id; a null
        // entry gets -1.
        long id = -1L;
        Classify classify = (Classify) classifies.get(position);
        if (classify != null) {
            id = classify.hashCode();
        }
        return id;
    }

    protected String getItemText(int position) {
        String s = null;

        Classify classify = (Classify) classifies.get(position);
        if (classify != null) {
            s = classify.getName();
        }
        return s;
    }

    protected Drawable createIconDrawable(int position) {
        Classify classify = (Classify) classifies.get(position);
        // StateListDrawable uses the first matching state set, so the selected icon is added
        // before the empty set, which matches every state and acts as the fallback.
        StateListDrawable statelistdrawable = new StateListDrawable();
        Bitmap bitmapNormal = ClassifyManager.getInstance(activity).createCircleIcon(classify.getName(), true, false);
        Bitmap bitmapSelected = ClassifyManager.getInstance(activity).createCircleIcon(classify.getName(), true, true);
        statelistdrawable.addState(new int[]{android.R.attr.state_selected}, new BitmapDrawable(activity.getResources(), bitmapSelected));
        statelistdrawable.addState(new int[0], new BitmapDrawable(activity.getResources(), bitmapNormal));
        return statelistdrawable;
    }

    @Override
    protected Object loadResource(int position) {
        return this.createIconDrawable(position);
    }

    @Override
    protected Object getKey(int position) {
        // The category name is used as the key, so items with equal names yield equal keys.
        return this.getItemText(position);
    }

    protected View createItemView(int position, View rootView, ViewGroup viewgroup, Drawable drawable) {
        NotebookGridHolder notebookgridholder;
        View itemView;
        // A holder is inflated and tagged on first use; recycled views reuse the holder stored in
        // their tag.
        if (rootView == null) {
            itemView = inflater.inflate(R.layout.item_notebook_grid, viewgroup, false);
            notebookgridholder = new NotebookGridHolder(activity);
            notebookgridholder.iconView = (ImageView) itemView.findViewById(R.id.note_type_icon);
            itemView.setTag(notebookgridholder);
        } else {
            itemView = rootView;
            notebookgridholder = (NotebookGridHolder) itemView.getTag();
        }
        notebookgridholder.iconView.setImageDrawable(drawable);
        // The selection state decides which icon of the StateListDrawable shows.
        notebookgridholder.iconView.setSelected(selectedPosition == position);
        return itemView;
    }

    protected boolean updateVisibleItem(int position, Drawable drawable) {
        boolean flag = true;
        if (drawable != null) {
            // Grid children cover only visible rows, so the index is offset by the first visible
            // position: with first visible 4, position 6 gives child 2.
            View itemView = activity.notebookGrid.getChildAt(position - activity.notebookGrid.getFirstVisiblePosition());
            if (itemView != null) {
                NotebookGridHolder notebookgridholder = (NotebookGridHolder) itemView.getTag();
                if (notebookgridholder != null) {
                    notebookgridholder.iconView.setImageDrawable(drawable);
                    notebookgridholder.iconView.setSelected(selectedPosition == position);
                }
            } else {
                // Returns false when the item is off screen or the drawable is null.
                flag = false;
            }
        } else {
            flag = false;
        }
        return flag;
    }
}
