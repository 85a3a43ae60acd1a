/*
 * Holds the child views of one cell_classify row, so ClassifySelAdapter and its listeners can
 * update them without repeating findViewById.
 */
package com.baidu.lifenote.ui.activity;

import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.lifenote.ui.widget.Switcher;

class ClassifyViewHolder {
    final ClassifySelActivity activity;
    
    ClassifyViewHolder(ClassifySelActivity activity) {
        this.activity = activity;
    }
    
    ImageView icon;
    TextView title;
    Switcher switcher;
    TextView editButton;   
    ImageView editLine;
    ImageView line;
}
