/*
 * Callback for tag changes: onAdd and onRemove receive the tag string, and onClear takes none.
 */
package com.baidu.lifenote.ui.widget;

public interface TagListener {

    void onAdd(String tag);

    void onRemove(String tag);

    void onClear();

}
