/*
 * Key listener that searches for the trimmed text of the search box when Enter is pressed, using
 * an empty string if there is no text.
 */
package com.baidu.lifenote.ui.activity;

import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;

class SearchKeyListener implements View.OnKeyListener {

    private final SearchActivity activity;

    SearchKeyListener(SearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the key-down of Enter triggers a search, so the matching key-up does not search
        // again.
        if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
            Editable editable = activity.searchEditText.getEditableText();
            String keyword = (editable != null ? editable.toString().trim() : "");
            activity.search(keyword);
        }
        // Returning false leaves the event unconsumed, so the view's own key handling still runs.
        return false;
    }

}
