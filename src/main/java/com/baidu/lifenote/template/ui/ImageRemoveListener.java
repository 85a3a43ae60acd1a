/*
 * Removes a tapped image from the image panel. It notifies the panel's listener, drops the item,
 * hides the tapped view and pushes the shortened list to the adapter.
 */
package com.baidu.lifenote.template.ui;

import android.view.View;

/**
 * 图片移除监听器
 *
 */
class ImageRemoveListener implements ItemClickListener {

    final ImagePanel panel;

    ImageRemoveListener(ImagePanel panel) {
        this.panel = panel;
    }

    @Override
    public void onItemClick(View view, final int position) {

        // The listener gets code 2 and the position before the item is removed, so the position
        // still refers to the original list.
        PanelCallback callback = panel.getListener();
        if (callback != null) {
            callback.onResult(panel, 2, position);
        }

        // A pending save task is cancelled and cleared before the item is removed, and
        // reloadImages is then called on the shortened list.
        if (panel.loadTask != null) {
            panel.loadTask.cancel(true);
            panel.loadTask = null;
            panel.imageItems.remove(position);
            panel.reloadImages();
        }
        else {
            panel.imageItems.remove(position);
        }
        view.setVisibility(View.GONE);
        if (panel.imageAdapter != null) {
            panel.imageAdapter.setItems(panel.imageItems);
            panel.imageAdapter.notifyDataSetChanged();
        }
    }
}
