/*
 * Called after a music item's selection has been toggled and the list has been told to redraw.
 */
package com.baidu.lifenote.ui.adapter;

public interface OnSelChangedListener {

    void onSelChanged();

}
