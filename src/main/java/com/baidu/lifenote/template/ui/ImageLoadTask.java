/*
 * Background job that saves each image item that does not yet hold a result and stores the
 * returned EditedImage on the item. It then tells the image panel, on the main thread, that
 * loading finished. The panel and its context are held weakly, so the task stops early once either
 * has been collected.
 */
package com.baidu.lifenote.template.ui;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 处理图片异步加载任务
 *
 */
class ImageLoadTask extends AsyncTask<Boolean, Void, Void> {

    private WeakReference<ImagePanel> panelRef;
    private ArrayList<ImageItem> images;

    ImageLoadTask(ImagePanel panel, ArrayList<ImageItem> items) {
        this.panelRef = new WeakReference<ImagePanel>(panel);
        this.images = items;
    }

    /**
     * @see android.os.AsyncTask#doInBackground(Object[])
     */
    @Override
    protected Void doInBackground(Boolean... params) {
        // Items that already hold a result are skipped, so running again over the same list saves
        // only the new ones.
        int size = images.size();
        for (int i = 0; i < size; i++) {
            ImageItem item = images.get(i);
            if (item.getResult() == null) {
                ImagePanel panel = panelRef.get();
                if (panel == null || panel.contextRef == null) {
                    return null;
                }

                Context context = panel.contextRef.get();
                if (context == null) {
                    return null;
                }

                EditedImage result = item.save(context);
                // A null result leaves the item without a result, so a later run tries it again.
                if (result != null) {
                    item.putResult(result);
                }
            }
        }
        return null;
    }

    /**
     * @see android.os.AsyncTask#onPostExecute(Object)
     */
    @Override
    protected void onPostExecute(Void result) {
        // After cancel, AsyncTask calls onCancelled instead of this method, so a cancelled task
        // never reports completion.
        ImagePanel panel = panelRef.get();
        if (panel != null) {
            panel.onImagesLoaded();
        }
    }
}
