/*
 * Keeps the search screen's controls in step with the search box text after each edit. Null or
 * empty text dims the search button, hides the clear button and the no-result message, and shows
 * the history list. Non-empty text darkens the button, shows the clear button and hides the
 * history.
 */
package com.baidu.lifenote.ui.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.baidu.lifenote.R;

class SearchTextWatcher implements TextWatcher {

    private final SearchActivity activity;

    SearchTextWatcher(SearchActivity activity) {
        this.activity = activity;
    }

    /**
     * Only afterTextChanged does any work; the other two callbacks are empty.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        if (s == null) {
            activity.searchButton.setTextColor(activity.getResources().getColor(
                    R.color.black_overlay));
            activity.clearButton.setVisibility(View.INVISIBLE);
            activity.historyList.setVisibility(View.VISIBLE);
            activity.noResultTextView.setVisibility(View.INVISIBLE);
        } else {
            String str = s.toString();
            if (str == null || str.length() == 0) {
                activity.searchButton.setTextColor(activity.getResources().getColor(
                        R.color.black_overlay));
                activity.clearButton.setVisibility(View.INVISIBLE);
                activity.historyList.setVisibility(View.VISIBLE);
                activity.noResultTextView.setVisibility(View.INVISIBLE);
            } else {
                activity.searchButton.setTextColor(activity.getResources().getColor(
                        R.color.black_pure));
                activity.clearButton.setVisibility(View.VISIBLE);
                // The no-result message is left unchanged for non-empty text, so an earlier
                // search's result state stays as it was.
                activity.historyList.setVisibility(View.GONE);
            }
        }
    }
}
