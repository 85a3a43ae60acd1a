/*
 * Keeps the home screen's empty-state view in step with the note list. On every change or
 * invalidation of the observed data set, it checks whether the activity's noteCache is null or
 * empty. It then shows or hides the empty view and picks its message.
 */
package com.baidu.lifenote.ui.activity;

import android.database.DataSetObserver;
import android.view.View;

import com.baidu.lifenote.R;
import com.baidu.lifenote.common.StringUtils;

class HomeEmptyObserver extends DataSetObserver {
    final HomeActivity activity;
    
    HomeEmptyObserver(HomeActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onChanged() {
        updateEmptyTip(activity.noteCache == null || activity.noteCache.isEmpty());
    }
    
    @Override
    public void onInvalidated() {
        updateEmptyTip(activity.noteCache == null || activity.noteCache.isEmpty());
    }
    
    private void updateEmptyTip(boolean isEmpty) {
        // Without an empty view nothing is updated; the text is set only while the empty view is
        // shown.
        if (activity.emptyView != null) {
            activity.emptyView.setVisibility(isEmpty ? View.VISIBLE : View.INVISIBLE);
            if(isEmpty && activity.emptyTextView != null) {
                // The normal tip appears only when both the note type filter and the template
                // filter are blank. Either filter being set switches to the template tip.
                activity.emptyTextView.setText(StringUtils.isBlank(activity.noteTypeFilter)
                        && StringUtils.isBlank(activity.templateFilter) ? R.string.home_empty_normal_tip
                        : R.string.home_empty_template_tip);
            }
        }
    }
}
