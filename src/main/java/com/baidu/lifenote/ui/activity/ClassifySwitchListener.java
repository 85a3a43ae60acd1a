/*
 * Reacts to a switcher toggle on an option row. It sets the ItemOption's enabled flag, rebuilds
 * the row icon through the adapter's loadResource and recolours the title. It then stores the new
 * state in PreferenceStore under a key chosen by position. Rows that do not hold an ItemOption are
 * ignored.
 */
package com.baidu.lifenote.ui.activity;

import android.graphics.drawable.Drawable;

import com.baidu.lifenote.R;
import com.baidu.lifenote.ui.helper.ItemOption;
import com.baidu.lifenote.ui.widget.Switcher;
import com.baidu.lifenote.ui.widget.SwitcherListener;
import com.baidu.lifenote.util.PreferenceStore;

class ClassifySwitchListener implements SwitcherListener {
    final ClassifySelAdapter adapter;
    final int position;
    final ClassifyViewHolder holder;
    
    ClassifySwitchListener(ClassifySelAdapter adapter, int position, ClassifyViewHolder holder) {
        this.adapter = adapter;
        this.position = position;
        this.holder = holder;
    }
    
    @Override
    public void onSwitchChanged(Switcher switcher, boolean state) {
        // The item is looked up again at toggle time, so a position past the end gives null and
        // nothing changes.
        if (adapter.getItem(position) instanceof ItemOption) {
            ((ItemOption) adapter.getItem(position)).setEnabled(state);

            // Builds the icon directly rather than asking the cache, so it reflects the new
            // enabled flag at once.
            Drawable image = adapter.loadResource(position);
            holder.icon.setImageDrawable(image);
            
            if (state) {
                final int color = adapter.context.getResources()
                        .getColor(R.color.title_able);
                holder.title.setTextColor(color);
            } else {
                final int color = adapter.context.getResources()
                        .getColor(R.color.title_unable);
                holder.title.setTextColor(color);
            }
            
            // Position 0 maps to love_type_state, 1 to slim_type_state and 2 to tt_type_state; any
            // later position saves nothing.
            if (position == 0) {
                PreferenceStore.getInstance(adapter.context).
                        putBoolean("love_type_state", state);
            } else if (position == 1) {
                PreferenceStore.getInstance(adapter.context).
                        putBoolean("slim_type_state", state);
            } else if (position == 2) {
                PreferenceStore.getInstance(adapter.context).
                        putBoolean("tt_type_state", state);
            }
        }
    }
}
