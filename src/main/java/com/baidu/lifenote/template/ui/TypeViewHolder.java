/*
 * Caches the name and icon views of one note type cell, so NoteTypeGridAdapter can rebind them
 * without repeated findViewById lookups.
 */
package com.baidu.lifenote.template.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.lifenote.R;

/**
 * ViewHolder for NoteTypeGridAdapter
 * 
 *
 */
class TypeViewHolder {

    final NoteTypeGridAdapter owner;

    TextView nameView;
    ImageView iconView;

    /**
     * The view must contain type_name and type_icon; otherwise the matching field stays null.
     */
    TypeViewHolder(NoteTypeGridAdapter self, View view) {
        owner = self;
        nameView = (TextView)view.findViewById(R.id.type_name);
        iconView = (ImageView)view.findViewById(R.id.type_icon);
    }
}
