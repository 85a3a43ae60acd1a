/*
 * Click handler for a tag's remove control. The clicked view's tag holds the tag string, and its
 * parent view is removed from the layout. The string is then dropped from layout.tags, and
 * tagChangeListener, if set, receives onRemove.
 */
package com.baidu.lifenote.ui.widget;

import android.view.View;
import android.view.ViewParent;

class TagRemoveClickListener implements View.OnClickListener {

    final TagLinearLayout layout;

    TagRemoveClickListener(TagLinearLayout layout) {
        this.layout = layout;
    }

    @Override
    public void onClick(View v) {
        String tag = (String) v.getTag();

        ViewParent parent = v.getParent();
        if (parent != null && parent instanceof View) {
            layout.removeView((View) parent);
        }

        layout.tags.remove(tag);

        if (layout.tagChangeListener != null) {
            layout.tagChangeListener.onRemove(tag);
        }
    }
}
