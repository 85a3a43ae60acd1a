/*
 * Holds a list row's icon, name and count views, stored as the row's tag.
 */
package com.baidu.lifenote.ui.widget;

import android.widget.ImageView;
import android.widget.TextView;

class ItemViewHolder {
    ImageView icon;
    TextView nameView;
    TextView countView;
}
