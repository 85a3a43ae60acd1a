/*
 * Backs the classify selection list, where rows 0 to 2 hold ItemOption entries with an on/off
 * switcher and later rows hold NoteType notebooks with an edit button. getKey and loadResource
 * give the base AsyncCacheAdapter a cache key and an icon drawable for a position. bindView and
 * onResourceLoaded receive that image as an Object and put it on the row. Each bind attaches new
 * switch and edit listeners, and they read the item back through getItem. setItems swaps the whole
 * backing list.
 */
package com.baidu.lifenote.ui.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.lifenote.R;
import com.baidu.lifenote.common.AppInfoUtil;
import com.baidu.lifenote.common.ImageUtil;
import com.baidu.lifenote.type.NoteType;
import com.baidu.lifenote.ui.adapter.AsyncCacheAdapter;
import com.baidu.lifenote.ui.helper.ClassifyManager;
import com.baidu.lifenote.ui.helper.ItemOption;
import com.baidu.lifenote.ui.widget.Switcher;

import java.util.List;

class ClassifySelAdapter extends AsyncCacheAdapter {
    final ClassifySelActivity activity;
    
    /**
     * Mixes ItemOption and NoteType objects; a null list counts as empty in getCount and getItem.
     */
    private List items;
    /**
     * Used for resources, inflation and starting activities, and read directly by the row
     * listeners.
     */
    Context context;
    
    public ClassifySelAdapter(ClassifySelActivity activity, List items, Context context) {
        // The cache budget is a tenth of the app's memory class in bytes. For a 64 MB class that
        // is 0.1 × 64 × 1024 × 1024 = 6,710,886.4, which rounds to 6,710,886.
        super(new LruCache<String, Drawable>(
                        Math.round(0.1F * AppInfoUtil.getMemoryClassMb(context) * 1024.0F * 1024.0F)) {
                    @Override
                    protected int sizeOf(String key, Drawable value) {
                        // Sizes entries in bytes of the bitmap's pixel rows, so the budget above
                        // acts as a byte limit. A drawable with no bitmap counts as 1.
                        if (value instanceof BitmapDrawable) {
                            Bitmap bmp = ((BitmapDrawable) value).getBitmap();
                            if (bmp != null) {
                                return bmp.getRowBytes() * bmp.getHeight();
                            }
                        }
                        return 1;
                    }
                });
        this.activity = activity;
        this.items = items;
        this.context = context;
    }
    
    /**
     * No change notification is sent here.
     */
    public void setItems(List items) {
        this.items = items;
    }
    
    public int getCount() {
        return items != null ? items.size() : 0;
    }
    
    /**
     * Returns null rather than throwing for a position outside the list or when the list is null;
     * the listeners rely on this.
     */
    public Object getItem(int position) {
        if (items == null || position < 0 || position >= items.size())
            return null;
        return items.get(position);
    }
    
    /**
     * Every row reports id 0, so ids cannot tell rows apart.
     */
    public long getItemId(int position) {
        return 0;
    }
    
    @Override
    protected String getKey(int position) {
        // Expects a valid position and a non-null list, because this indexes directly with no
        // range check.
        Object item = items.get(position);
        if (item == null) {
            return null;
        } else if (item instanceof ItemOption) {
            return ((ItemOption) item).getTitle();
        } else if(item instanceof NoteType) {
            return ((NoteType) item).getGuid();
        }
        return null;
    }
    
    @Override
    protected Drawable loadResource(int position) {
        Drawable drawable = null;
        Object item = items.get(position);
        if (item == null) {
            drawable = null;
        } else if (item instanceof ItemOption) {
            ItemOption itemOption = (ItemOption)item;
            // Both branches build a circle icon from the title and differ only in the third
            // argument, which follows the option's enabled flag.
            if(itemOption.isEnabled()) {
                Bitmap bmp = ClassifyManager.getInstance(context)
                        .createCircleIcon(itemOption.getTitle(), false, true);
                drawable = new BitmapDrawable(context.getResources(), bmp); 
            } else {
                Bitmap bmp = ClassifyManager.getInstance(context)
                        .createCircleIcon(itemOption.getTitle(), false, false);
                drawable = new BitmapDrawable(context.getResources(), bmp);
            }
        } else if (item instanceof NoteType) {           
            NoteType noteType = (NoteType) item;
            // Notebooks have no enabled flag and always pass true as the third argument.
            Bitmap bmp = ClassifyManager.getInstance(context)
                    .createCircleIcon(noteType.getIcon(), false, true);
            drawable = new BitmapDrawable(context.getResources(), bmp);
        }

        // Null for a null item or an item of any other type.
        return drawable;
    }
    
    @Override
    protected View bindView(int position, View convertView, ViewGroup parent, Object image) {
        ClassifyViewHolder vh;
        View view;        
        // A new row inflates cell_classify and caches its child views in a ClassifyViewHolder tag;
        // a recycled row reuses the holder from its tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.cell_classify, parent, false);
            vh = new ClassifyViewHolder(activity);
            vh.icon = (ImageView) view.findViewById(R.id.iconImageview);
            vh.title = (TextView) view.findViewById(R.id.classify_title);
            vh.switcher = (Switcher) view.findViewById(R.id.classifySwitcher);
            vh.editButton = (TextView) view.findViewById(R.id.classifyEdit);
            vh.editLine = (ImageView) view.findViewById(R.id.editLine);
            vh.line = (ImageView) view.findViewById(R.id.classify_line);
            view.setTag(vh);
        } else {
            view = convertView;
            vh = (ClassifyViewHolder) view.getTag();
        }       
        // Positions 0 to 2 must hold ItemOption items, otherwise this cast fails.
        if (position < 3) {
            ItemOption itemOption = (ItemOption) getItem(position);
            // An out-of-range position leaves the row unfilled and returns it as is.
            if (itemOption == null) {
                return view;
            }           
            if (itemOption.isEnabled()) {
                int color = context.getResources().getColor(R.color.title_able);
                vh.title.setTextColor(color);
            } else {
                int color = context.getResources().getColor(R.color.title_unable);
                vh.title.setTextColor(color);
            }
            vh.icon.setImageDrawable((Drawable) image);           
            vh.title.setText(itemOption.getSummary());
            vh.switcher.setToggle(itemOption.isEnabled(), false);
            vh.switcher.setVisibility(View.VISIBLE);
            vh.editButton.setVisibility(View.GONE);
            // INVISIBLE, unlike GONE, still reserves the space of the edit divider.
            vh.editLine.setVisibility(View.INVISIBLE);
            // Only the third option row shows a separator, built from an 18 dp padding value and
            // the display width. All other option rows hide it.
            if (position == 2) {
                int padding = AppInfoUtil.dipToPx(activity, 18.0F);
                int screenWidth = AppInfoUtil.getDisplayWidth(activity);
                vh.line.setImageDrawable(ImageUtil.createLineDrawable(activity,
                        padding, screenWidth, activity.getResources()
                        .getColor(R.color.classify_sel_list_sep)));
                vh.line.setVisibility(View.VISIBLE);
            } else {
                vh.line.setVisibility(View.GONE);
            }
        } else {
            // Notebook rows always use the enabled title colour and show the edit button in place
            // of the switcher.
            NoteType noteType = (NoteType) getItem(position);
            if (noteType == null) {
                return view;
            }
            vh.icon.setImageDrawable((Drawable) image);          
            vh.title.setText(noteType.getName());
            
            int color = context.getResources().getColor(R.color.title_able);
            vh.title.setTextColor(color);           
            
            vh.switcher.setVisibility(View.GONE);
            vh.editButton.setVisibility(View.VISIBLE);
            vh.editLine.setVisibility(View.VISIBLE);
            vh.line.setVisibility(View.GONE);
        }
    
        // Listeners are replaced on every bind, so a recycled row acts on its current position
        // rather than the one it was first built for.
        vh.switcher.setOnSwitcherChangeListener(new ClassifySwitchListener(this, position, vh));
        vh.editButton.setOnClickListener(new ClassifyEditClickListener(this, position));
        return view;
    }

    @Override
    protected boolean onResourceLoaded(int position, Object image) {
        // Converts the adapter position into an index among the visible children. For example,
        // position 7 with first visible position 5 gives child 2; a row that is off screen gives
        // null.
        View view = activity.classifyListView.getChildAt(position -
                activity.classifyListView.getFirstVisiblePosition());
        if (view != null) {
            ClassifyViewHolder vh = (ClassifyViewHolder) view.getTag();
            if (vh != null) {
                vh.icon.setImageDrawable((Drawable) image);
                // The title is rewritten together with the icon: the summary for options and the
                // name for notebooks, or empty for any other item.
                String iconName = "";
                Object item = items.get(position);
                if (item instanceof ItemOption) {
                    iconName = ((ItemOption) item).getSummary();
                } else if (item instanceof NoteType) {
                    iconName = ((NoteType) item).getName();
                }
                vh.title.setText(iconName);
            }
            // True only when a row view exists at that index, even if it carries no holder.
            return true;
        }
        return false;
    }
}
