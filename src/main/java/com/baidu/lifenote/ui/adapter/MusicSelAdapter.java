/*
 * List adapter for choosing audio items. setItems holds the given list by reference. getView
 * inflates a row or reuses one together with its MusicSelViewHolder tag, then draws the title, the
 * selection check and the playing indicator from the AudioItem. Each bind attaches a
 * MusicItemClickListener to the check icon, which toggles selection and reports the change through
 * OnSelChangedListener.
 */
package com.baidu.lifenote.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.lifenote.R;
import com.baidu.lifenote.ui.helper.AudioItem;

import java.util.ArrayList;

/**
 * 音频选择的Adapter
 * 
 */
public class MusicSelAdapter extends BaseAdapter {

    private Context context;
    private ArrayList items;

    /**
     * Package-visible so MusicItemClickListener can reach it. It may be null.
     */
    OnSelChangedListener listener;

    public MusicSelAdapter(Context context, OnSelChangedListener listener) {
        this.context = context;
        this.listener = listener;

    }

    /**
     * Does not call notifyDataSetChanged, so the caller must refresh the list.
     */
    public void setItems(ArrayList items) {
        this.items = items;
    }

    @Override
    public int getCount() {

        // With no list set, the adapter shows zero rows.
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {

        // Positions outside the list return null, and getView then leaves the row's views as they
        // were.
        if (items != null && position >= 0 && position < items.size()) {
            return items.get(position);
        }

        return null;
    }

    @Override
    public long getItemId(int position) {

        // Every row reports id 0, so ids do not identify items.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final MusicSelViewHolder viewHolder;
        if (convertView == null) {

            // Inflated with a null root, so the layout's root layout_* attributes are not resolved
            // against a parent.
            convertView = ((LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                            R.layout.cell_music_sel, null);

            viewHolder = new MusicSelViewHolder(this);
            viewHolder.title = (TextView) convertView.findViewById(R.id.musicSelTextview);
            viewHolder.check = (ImageView) convertView.findViewById(R.id.musicSelImageview);
            viewHolder.playing = (ImageView) convertView.findViewById(R.id.musicPlayerImageview);
            convertView.setTag(viewHolder);

        } else {

            viewHolder = (MusicSelViewHolder) convertView.getTag();
        }

        AudioItem item = (AudioItem) getItem(position);
        if (item != null) {

            // A null title keeps whatever text the recycled row last showed.
            if (item.getTitle() != null) {

                viewHolder.title.setText(item.getTitle());

            }

            if (item.isSelected()) {

                viewHolder.check.setImageResource(R.drawable.music_selected);
            } else {

                viewHolder.check.setImageResource(R.drawable.check_box);
            }

            if (item.isChecked()) {
                viewHolder.playing.setVisibility(View.VISIBLE);
            } else {
                viewHolder.playing.setVisibility(View.INVISIBLE);
            }

            // A new listener is created on each bind, so a recycled row's click acts on the item
            // it now shows.
            viewHolder.check.setOnClickListener(new MusicItemClickListener(this, item));

        }

        return convertView;
    }

}
