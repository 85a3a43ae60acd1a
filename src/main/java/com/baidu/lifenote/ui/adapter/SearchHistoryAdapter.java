/*
 * List adapter that shows search history strings, one per row, from a list given to setItems. It
 * inflates a row only when no recycled view is passed in.
 */
package com.baidu.lifenote.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baidu.lifenote.R;

import java.util.ArrayList;

public class SearchHistoryAdapter extends BaseAdapter {

    private Context context;

    private ArrayList items;

    public SearchHistoryAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    /**
     * This only swaps the reference; the list view redraws with the new items once
     * notifyDataSetChanged is called.
     */
    public void setItems(ArrayList items) {
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.cell_search_his, null);
        }

        // Each item must be a String, or this cast throws.
        String key = (String) getItem(position);
        TextView keyText = (TextView) convertView.findViewById(R.id.keyHisTextview);
        keyText.setText(key);

        return convertView;
    }
}
