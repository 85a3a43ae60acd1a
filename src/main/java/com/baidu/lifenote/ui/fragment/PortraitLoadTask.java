/*
 * Downloads an image over HTTP on a background thread and sets it on an ImageView on the UI
 * thread. onPreExecute cancels the task when there is no active network. doInBackground decodes
 * the first url into a Bitmap, and onPostExecute shows it only if decoding worked and the view
 * still exists.
 */
package com.baidu.lifenote.ui.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.baidu.sapi2.utils.SapiUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Async Task for Portrait.
 */
class PortraitLoadTask extends AsyncTask<String, Void, Bitmap> {

    final CustomDialogFragment dialogFragment;

    /**
     * A weak reference lets the view be collected if it goes away during the download; showBitmap
     * then does nothing.
     */
    private WeakReference<ImageView> viewRef;

    public PortraitLoadTask(CustomDialogFragment dialogFragment, ImageView view) {
        this.dialogFragment = dialogFragment;
        viewRef = new WeakReference<ImageView>(view);
    }

    @Override
    protected void onPreExecute() {
        // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so no portrait is
        // set.
        if (!SapiUtils.hasActiveNetwork(dialogFragment.getActivity())) {
            cancel(true);
        }
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        return downloadBitmap(params);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        showBitmap(bitmap);
    }

    protected Bitmap downloadBitmap(String... params) {
        Bitmap bitmap = null;

        // With no arguments the result is null; only params[0] is used.
        if (params.length != 0) {
            String path = params[0];
            HttpURLConnection connection = null;

            try {
                URL url = new URL(path);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                try {
                    // decodeStream returns null for data it cannot decode, and showBitmap ignores
                    // null.
                    bitmap = BitmapFactory.decodeStream(input);
                } finally {
                    input.close();
                }
            } catch (IOException error) {
                // a failed download leaves the portrait unchanged
            } finally {
                // connection stays null if the url is malformed or opening fails, so disconnect is
                // guarded.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        return bitmap;
    }

    protected void showBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            ImageView portraitView = viewRef.get();
            if (portraitView != null) {
                portraitView.setImageBitmap(bitmap);
                portraitView.invalidate();
            }
        }
    }
}
