/*
 * Lets the user type a query, runs it through NoteStore.searchNotes, and on a hit returns the
 * matching note ids and the query text to the calling activity as its result, then finishes. Up to
 * three past queries are kept in preferences under search_keywords_1 to search_keywords_3 and
 * shown in a history list. saveKeyword reorders the in-memory list, writes it back and then calls
 * loadKeywords, which rebuilds the list from preferences so the two stay in step. loadKeywords
 * needs prefs, historyAdapter and keywordHistory, so onCreate sets all three before its first
 * call.
 */
package com.baidu.lifenote.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.lifenote.R;
import com.baidu.lifenote.common.StringUtils;
import com.baidu.lifenote.helper.NoteStore;
import com.baidu.lifenote.ui.adapter.SearchHistoryAdapter;
import com.baidu.lifenote.util.PreferenceStore;

import java.util.ArrayList;

/**
 * 闪念搜索
 * 
 */
public class SearchActivity extends BaseNoteActivity implements View.OnClickListener {
	public static final String TAG = BaseNoteActivity.class.getSimpleName();

	EditText searchEditText;
	ListView historyList;
	TextView noResultTextView;
	Button searchButton;
	ImageButton clearButton;
	private View backButton;

	private PreferenceStore prefs;
	SearchHistoryAdapter historyAdapter;

	/**
	 * Holds the saved queries, most recent first, plus one trailing empty string whenever at least
	 * one query exists, so it can hold up to four entries.
	 */
	private ArrayList keywordHistory;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = PreferenceStore.getInstance(this);

		setContentView(R.layout.activity_search);

		searchEditText = (EditText) findViewById(R.id.searchEdittext);
		historyList = (ListView) findViewById(R.id.historyList);
		searchButton = (Button) findViewById(R.id.searchBtn);
		clearButton = (ImageButton) findViewById(R.id.clearBtn);
		backButton = findViewById(R.id.backButton);
		noResultTextView = (TextView) findViewById(R.id.noResultTextview);
		noResultTextView.setVisibility(View.INVISIBLE);
		searchButton.setOnClickListener(this);
		clearButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		searchEditText.addTextChangedListener(new SearchTextWatcher(this));
		searchEditText.setOnClickListener(new SearchFieldClickListener(this));
		searchEditText.setOnKeyListener(new SearchKeyListener(this));

		historyAdapter = new SearchHistoryAdapter(this);
		keywordHistory = new ArrayList();
		loadKeywords();
		historyList.setOnItemClickListener(new SearchSuggestionClickListener(this));

		// The keyboard is requested 300 ms after creation by a runnable posted on a Handler tied
		// to the looper of the thread running onCreate, the main thread.
		new Handler().postDelayed(new SearchInputMethodShower(this), 300);
	}

	/**
	 * Focuses the query field, opens the soft keyboard for it and makes the history list visible.
	 */
	public void showInputMethod() {
		searchEditText.requestFocus();
		showSoftInput(searchEditText);
		historyList.setVisibility(View.VISIBLE);
	}

	private void loadKeywords() {
		String keyword1 = prefs.getString("search_keywords_1", "");
		String keyword2 = prefs.getString("search_keywords_2", "");
		String keyword3 = prefs.getString("search_keywords_3", "");

		keywordHistory.clear();

		if (!StringUtils.isBlank(keyword1)) {
			keywordHistory.add(keyword1);
		}
		if (!StringUtils.isBlank(keyword2)) {
			keywordHistory.add(keyword2);
		}
		if (!StringUtils.isBlank(keyword3)) {
			keywordHistory.add(keyword3);
		}

		// The blank trailing entry is handed to the adapter with the rest. With no saved queries
		// the list stays empty and no adapter is attached.
		if (keywordHistory.size() != 0)
			keywordHistory.add("");

		historyAdapter.setItems(keywordHistory);

		if (keywordHistory.size() != 0) {
			historyList.setAdapter(historyAdapter);
		}
	}

	/**
	 * The trailing blank entry from loadKeywords is still in the list here, and it decides the
	 * branch. Example: history [a, b, ""] has size 3, so saving c removes index 2 (the blank) and
	 * gives [c, a, b]. History [a, b, c, ""] has size 4, so saving d gives [d, a, b, c, ""], and
	 * only d, a and b are written, which drops c. A keyword already present is moved to the front
	 * instead, so it is never stored twice.
	 */
	private void saveKeyword(final String keyword) {
		int index = -1;
		if (keywordHistory.size() != 0) {
			// check if keyword exist
			for (int i = 0; i < keywordHistory.size(); i++) {
				String item = (String) keywordHistory.get(i);
				if (item.equals(keyword)) {
					index = i;
					break;
				}
			}
			if (index != -1) {
				// 将已存在的keyword提到最前面
				keywordHistory.remove(index);
				keywordHistory.add(0, keyword);
			} else if (keywordHistory.size() == 3) {
				keywordHistory.remove(2);
				// 将新的keyword放置到第一的位置
				keywordHistory.add(0, keyword);
			} else {
				keywordHistory.add(0, keyword);
			}
		} else {
			keywordHistory.add(keyword);
		}

		String item;
		// Only the first three entries are written and later ones are dropped. A blank written to
		// a slot is skipped on the next load.
		for (int i = 0; i < keywordHistory.size(); i++) {
			if (i == 0) {
				item = (String) keywordHistory.get(0);
				prefs.putString("search_keywords_1", item);
			}
			if (i == 1) {
				item = (String) keywordHistory.get(1);
				prefs.putString("search_keywords_2", item);
			}
			if (i == 2) {
				item = (String) keywordHistory.get(2);
				prefs.putString("search_keywords_3", item);
			}
		}
		loadKeywords();
	}

	/**
	 * Blank input does nothing. With no matching ids only the no-result label is shown and the
	 * query is not saved. Otherwise the query is saved to history before the ids go back under
	 * retFilter and the text under content with RESULT_OK.
	 */
	final void search(String content) {
		if (StringUtils.isBlank(content)) {
			return;
		}

		String[] ids = NoteStore.searchNotes(this, content);
		if (ids == null || ids.length == 0) {
			noResultTextView.setVisibility(View.VISIBLE);
		} else {
			saveKeyword(content);
			Intent intent = new Intent();
			intent.putExtra("retFilter", ids);
			intent.putExtra("content", content);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.searchBtn) {
			String content = "";
			Editable editable = searchEditText.getEditableText();
			if (editable != null) {
				// The text is trimmed, so input made only of spaces counts as empty and search is
				// not called.
				content = editable.toString().trim();
			}
			if (content == null || content.length() == 0) {
				return;
			}
			search(content);
		} else if (v.getId() == R.id.clearBtn) {
			// Clearing also hides the no-result label left over from a failed search.
			searchEditText.setText("");
			noResultTextView.setVisibility(View.INVISIBLE);
		} else if (v.getId() == R.id.backButton) {
			finish();
		}
	}

	/**
	 * 
	 * @see com.baidu.lifenote.ui.activity.BaseNoteActivity#handleSyncEvent(android.content.Context,
	 *      android.content.Intent)
	 */
	@Override
	protected boolean handleSyncEvent(Context context, Intent intent) {
		return false;
	}

}
