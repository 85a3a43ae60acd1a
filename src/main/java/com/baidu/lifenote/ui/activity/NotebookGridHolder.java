/*
 * Stored by NotebookGridAdapter as the tag of each grid item view, holding that item's icon view.
 */
package com.baidu.lifenote.ui.activity;

import android.widget.ImageView;

/**
 * @ClassName NotebookGridHolder
 * @Description 分类项持有类，避免findViewById操作
 */
class NotebookGridHolder {
    final NotebookEditActivity activity;
    ImageView iconView;

    NotebookGridHolder(NotebookEditActivity notebookeditactivity) {
        activity = notebookeditactivity;
    }
}
