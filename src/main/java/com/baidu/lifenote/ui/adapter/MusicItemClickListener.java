/*
 * Handles a click on a music row's check icon. It flips the item's selected flag, redraws the list
 * so the check image changes, and then calls the adapter's OnSelChangedListener if one is set.
 */
package com.baidu.lifenote.ui.adapter;

import android.view.View;

import com.baidu.lifenote.ui.helper.AudioItem;

class MusicItemClickListener implements View.OnClickListener {
    final MusicSelAdapter adapter;
    final AudioItem item;

    MusicItemClickListener(MusicSelAdapter adapter, AudioItem item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        item.setSelected(!item.isSelected());
        adapter.notifyDataSetChanged();
        if (adapter.listener != null) {
            adapter.listener.onSelChanged();
        }
    }

}
