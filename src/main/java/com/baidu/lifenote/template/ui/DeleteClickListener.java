/*
 * Forwards a tap on an image slot's delete icon to the adapter's ItemClickListener, together with
 * the slot position.
 */
package com.baidu.lifenote.template.ui;

import android.view.View;

class DeleteClickListener implements View.OnClickListener {

    final ImagePanelAdapter adapter;

    DeleteClickListener(ImagePanelAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        // getView rewrites this Integer tag on every bind, so a recycled icon reports the slot it
        // currently shows.
        int position = Integer.parseInt(v.getTag().toString());
        if (this.adapter.listener != null) {
            this.adapter.listener.onItemClick(v, position);
        }
    }

}
