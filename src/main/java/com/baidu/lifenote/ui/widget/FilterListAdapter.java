/*
 * Binds filter rows into the owner's note-type list and keeps their icons current. Each row shows
 * a circle icon, a name and a count. The four overrides only cast and forward the base class's
 * generic calls to the typed methods below. Icons are built off the list's own data and can be
 * pushed into visible rows later through refreshIcon.
 */
package com.baidu.lifenote.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.lifenote.R;
import com.baidu.lifenote.ui.adapter.AsyncCacheAdapter;
import com.baidu.lifenote.ui.helper.ClassifyManager;
import com.baidu.lifenote.ui.helper.FilterListItem;

import java.util.List;

/**
 * Adapter for the filter rows. Icons load through AsyncCacheAdapter using the owner's bitmapCache,
 * and getKey supplies item titles as keys.
 */
class FilterListAdapter extends AsyncCacheAdapter {
    /**
     * Supplies the Context for inflating and the noteTypeList that refreshIcon looks into.
     */
    final UserHomeView owner;
    /**
     * Rows are read by position on each bind, so the list must not change size without the adapter
     * being told.
     */
    List items;

    @Override
    public View bindView(int position, View convertView, ViewGroup parent, Object value) {
        // Forwards to the typed overload; value must be a Drawable, or the cast throws.
        return bindView(position, convertView, parent, (Drawable) value);
    }

    @Override
    public boolean onResourceLoaded(int position, Object value) {
        // Forwards the loaded icon to refreshIcon, whose visibility result is returned unchanged.
        return refreshIcon(position, (Drawable) value);
    }

    @Override
    public Object loadResource(int position) {
        // Icon creation runs through createIcon, so the loaded value is always a Drawable.
        return createIcon(position);
    }

    @Override
    public Object getKey(int position) {
        return getTitle(position);
    }

    public FilterListAdapter(UserHomeView homeView, List filterItems) {
        super(homeView.bitmapCache);
        owner = homeView;
        items = filterItems;
    }

    public String getTitle(int position) {
        return ((FilterListItem)items.get(position)).getTitle();
    }

    /**
     * Builds the icon from the item's title rather than its name, then wraps the bitmap as a
     * drawable.
     */
    public Drawable createIcon(int position) {
        FilterListItem filterItem = (FilterListItem) items.get(position);

        Bitmap icon = ClassifyManager.getInstance(owner.getContext())
                .createCircleIcon(filterItem.getTitle(), false, true);
        return new BitmapDrawable(icon);
    }

    /**
     * Holder pattern: a new row is inflated and its three child views are looked up once and
     * stored in the tag. A reused row takes them back from the tag. A recycled convertView must
     * have come from this layout, or the tag cast or the field reads fail.
     */
    public View bindView(int position, View convertView, ViewGroup parent, Drawable icon) {
        ItemViewHolder holder = null;
        View view = convertView;
        if (view == null) {
            view = ((LayoutInflater) owner.getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.user_home_notetype_listitem,
                    parent, false);

            holder = new ItemViewHolder();
            holder.icon = (ImageView) view.findViewById(R.id.notetype_image);
            holder.nameView = (TextView) view.findViewById(R.id.notetype_name);
            holder.countView = (TextView) view.findViewById(R.id.notetype_number);

            view.setTag(holder);
        } else {
            holder = (ItemViewHolder) view.getTag();
        }

        holder.icon.setImageDrawable(icon);
        holder.nameView.setText(((FilterListItem)items.get(position)).getName());
        // A negative count shows a single space instead of a number: count -1 shows a blank, count
        // 0 shows 0.
        if(((FilterListItem)items.get(position)).getCount() >= 0) {
            holder.countView.setText(String.valueOf(((FilterListItem)items.get(position)).getCount()));
        } else {
            holder.countView.setText(" ");
        }
        return view;
    }

    // Updates the row only if it is currently visible; returns whether it was
    public boolean refreshIcon(int position, Drawable icon) {
        // Turns the adapter position into a child index by subtracting the first visible position:
        // position 7 with first visible 5 gives child 2. A row that is off screen yields null.
        View view = owner.noteTypeList.getChildAt(position
                - owner.noteTypeList.getFirstVisiblePosition());
        boolean ret = false;
        if (view != null) {
            // true means the row is on screen, even if it has no holder to update.
            ret = true;
            ItemViewHolder holder = (ItemViewHolder) view.getTag();
            if (holder != null) {
                holder.icon.setImageDrawable(icon);
                // Rewrites name and count too, using the same negative-count rule as bindView.
                holder.nameView.setText(((FilterListItem)items.get(position)).getName());
                if (((FilterListItem)items.get(position)).getCount() >= 0) {
                    holder.countView.setText(String.valueOf(((FilterListItem)items.get(position)).getCount()));
                } else {
                    holder.countView.setText(" ");
                }
            }
        }
        return ret;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids do not tell rows apart; use the position.
        return 0;
    }
}
