/*
 * A click on a history suggestion puts that keyword into the search box and searches for it
 * straight away.
 */
package com.baidu.lifenote.ui.activity;

import android.view.View;
import android.widget.AdapterView;

class SearchSuggestionClickListener implements AdapterView.OnItemClickListener {

    private final SearchActivity activity;

    SearchSuggestionClickListener(SearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView av, View view, int position, long id) {
        // The cast assumes the history adapter holds Strings.
        String keyword = (String) activity.historyAdapter.getItem(position);
        activity.searchEditText.setText(keyword);
        activity.search(keyword);
    }

}
