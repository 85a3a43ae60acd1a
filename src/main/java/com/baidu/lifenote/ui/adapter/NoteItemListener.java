/*
 * Callbacks keyed by adapter position; CardClickListener calls the view, edit, delete and share
 * ones.
 */
package com.baidu.lifenote.ui.adapter;

public interface NoteItemListener {

    void onItemView(int position);
    
    void onItemCollapsed(int position);
    
    void onItemExpanded(int position);
    
    void onItemEdit(int position);
    
    void onItemDelete(int position);
    
    void onItemShare(int position);
    
}
