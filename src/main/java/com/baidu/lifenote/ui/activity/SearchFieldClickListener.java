/*
 * On each tap of the search field, reads its text and shows the history list while it is empty,
 * hiding the list once a keyword is present.
 */
package com.baidu.lifenote.ui.activity;

import android.view.View;

class SearchFieldClickListener implements View.OnClickListener {

    private final SearchActivity activity;

    SearchFieldClickListener(SearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        String keyword = activity.searchEditText.getEditableText().toString();
        if (keyword == null || keyword.length() == 0) {
            activity.historyList.setVisibility(View.VISIBLE);
        } else {
            activity.historyList.setVisibility(View.GONE);
        }
    }

}
