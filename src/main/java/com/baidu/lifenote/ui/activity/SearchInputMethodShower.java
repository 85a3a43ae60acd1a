/*
 * Runnable that asks SearchActivity to show the soft keyboard, so the call can be posted to run
 * later.
 */
package com.baidu.lifenote.ui.activity;

class SearchInputMethodShower implements Runnable {

    final SearchActivity activity;

    SearchInputMethodShower(SearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.showInputMethod();
    }

}
