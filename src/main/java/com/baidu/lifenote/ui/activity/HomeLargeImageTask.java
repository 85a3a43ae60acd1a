/*
 * Background job that compresses the image at the given Uri into a new photo location and then
 * drives HomeActivity's handler with three messages: a loading message, a delayed message 7, and
 * message 8 carrying the new Uri.
 */
package com.baidu.lifenote.ui.activity;

import android.net.Uri;
import android.os.Bundle;
import android.os.Message;

import com.baidu.lifenote.R;
import com.baidu.lifenote.ui.helper.Attachment;
import com.baidu.lifenote.util.StorageUtils;

/**
 * 加载大图并通知HomeActivity
 */
class HomeLargeImageTask implements Runnable {

    final HomeActivity activity;

    private Uri imageUri;

    public HomeLargeImageTask(HomeActivity homeActivity, Uri uri) {
        activity = homeActivity;
        imageUri = uri;
    }

    @Override
    public void run() {
        Bundle data = new Bundle();
        data.putString("msg", activity.getString(R.string.large_image_loading));
        Message message = activity.handler.obtainMessage(6, 2, 0, data);
        message.sendToTarget();

        Uri result = StorageUtils.newPhotoUri();
        Attachment.saveCompressedImage(activity, imageUri, result.getPath());
        // Message 7 is queued 500 ms ahead while message 8 goes out at once, so the handler
        // receives 8 before 7.
        activity.handler.sendEmptyMessageDelayed(7, 500);
        Message msg = activity.handler.obtainMessage(8, 0, 0, result);
        msg.sendToTarget();
    }

}
