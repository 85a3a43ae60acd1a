/*
 * Click handler bound to one TemplateItem: it passes the item's description to the view's
 * clickListener only when that listener is set and view.clickable is true at click time.
 */
package com.baidu.lifenote.ui.widget;

import android.view.View;

import com.baidu.lifenote.ui.helper.TemplateItem;

class ShowPathClickListener implements View.OnClickListener {
    final TemplateItem item;

    final ShowPathView view;

    ShowPathClickListener(ShowPathView view, TemplateItem item) {
        this.view = view;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        if (view.clickListener != null && view.clickable) {
            view.clickListener.onClick(item.getDescription());
        }
    }
}
