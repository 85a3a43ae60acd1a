/*
 * Prepares a note card for sharing and hands it to the activity's handler. It checks external
 * storage, shows a loading dialog through message 6, loads the card bitmap by guid and writes it
 * as PNG. It then registers the share image in a FileCache, picks text by template id and posts a
 * ShareContent as message 10. Every path past the storage check sends message 7 after 500 ms, so
 * the dialog shown at the start gets its follow-up even on errors.
 */
package com.baidu.lifenote.ui.activity;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import com.baidu.cloudsdk.social.share.ShareContent;
import com.baidu.lifenote.R;
import com.baidu.lifenote.cache.FileCache;
import com.baidu.lifenote.common.AppInfoUtil;
import com.baidu.lifenote.common.ImageUtil;
import com.baidu.lifenote.common.StringUtils;
import com.baidu.lifenote.type.Note;
import com.baidu.lifenote.ui.helper.NoteSnap;
import com.baidu.lifenote.ui.helper.ShareCallbacks;
import com.baidu.lifenote.util.BitmapLoader;
import com.baidu.lifenote.util.StorageUtils;

import java.io.File;

class ShareNoteTask implements Runnable {
    final HomeActivity activity;
    private int position;

    public ShareNoteTask(HomeActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void run() {
        // Returns before message 6 is sent, so no message 7 is needed on this path.
        if (!AppInfoUtil.isExternalStorageMounted()) {
            activity.showToast(activity.getResources().getString(R.string.sdcard_unavailable_erroe), Toast.LENGTH_SHORT);
            return;
        }
        Bundle args = new Bundle();
        args.putString("msg", activity.getString(R.string.share_loading));
        // 显示分享加载对话框
        activity.handler.obtainMessage(6, 2, 0, args).sendToTarget();
        // position indexes both the adapter's card data and, further down, noteCache, so the two
        // are expected to line up.
        NoteSnap listItem = activity.noteListAdapter.getCardData(position);
        if (listItem != null) {
            String imageHash = listItem.getGuid();
            if (!StringUtils.isBlank(imageHash)) {
                Bitmap bitmap = null;
                try {
                    // Example: a card whose guid is blank never reaches the loader and gets the
                    // no-bitmap toast, as does a null load or an OutOfMemoryError.
                    bitmap = BitmapLoader.load(activity.getApplicationContext(), imageHash);
                    if (bitmap != null) {
                        String destPath = StorageUtils.getShareImageFile();
                        // PNG is lossless, so the quality value of 100 has no effect on the
                        // written file.
                        ImageUtil.saveBitmap(bitmap, Bitmap.CompressFormat.PNG, 100, destPath);
                        File imageFile = new File(StorageUtils.createTempShareImage());
                        if (imageFile != null && imageFile.exists()) {
                            // Each share opens a new FileCache over the temp directory, adds the
                            // image and saves the cache into the share cache directory, replacing
                            // activity.baseHelper.
                            activity.baseHelper = FileCache.open(new File(Environment.getExternalStorageDirectory(), "LIFENOTE/.temp/"), 0, new File(StorageUtils.getImageShareCacheDir(activity)));
                            activity.baseHelper.add(imageFile);
                            FileCache.save(new File(StorageUtils.getImageShareCacheDir(activity)), activity.baseHelper);
                            Uri uri = Uri.fromFile(imageFile);
                            // The template id is the card type. Unknown types share a single
                            // space as text.
                            final String type = listItem.getTemplateId();
                            String shareContent = " ";
                            if ("love".equals(type)) {
                                shareContent = activity.getString(R.string.share_content_love);
                            } else if ("slim".equals(type)) {
                                shareContent = activity.getString(R.string.share_content_slim);
                            } else if ("durex".equals(type)) {
                                shareContent = activity.getString(R.string.share_content_durex);
                            }

                            // get note type info from cursor
                            boolean hasNoteType = false;
                            Note note = activity.noteCache.getNote(position);
                            if (note != null) {
                                hasNoteType = note.getNoteType() != null;
                            }
                            // The card type and note-type flag are recorded before the share
                            // content is posted.
                            ShareCallbacks.setCardType(type, hasNoteType);

                            // construct share content
                            ShareContent mShareContent = new ShareContent();
                            mShareContent.setContent(shareContent);
                            mShareContent.setImageUri(uri);
                            mShareContent.setLinkUrl("http://share.example");
                            mShareContent.setWXMediaObjectType(2);
                            mShareContent.setQQRequestType(5);
                            mShareContent.setQZoneRequestType(0);

                            // The ShareContent goes to the handler as message 10 rather than being
                            // used here.
                            activity.handler.sendMessage(activity.handler.obtainMessage(10, mShareContent));
                        } else {
                            activity.showToast(activity.getString(R.string.share_error_bitmap_process), Toast.LENGTH_SHORT);
                        }
                    } else {
                        activity.showToast(activity.getString(R.string.share_error_no_bitmap), Toast.LENGTH_SHORT);
                    }
                } catch (OutOfMemoryError e) {
                    activity.showToast(activity.getString(R.string.share_error_no_bitmap), Toast.LENGTH_SHORT);
                } finally {
                    // The finally block recycles the bitmap on every outcome, OutOfMemoryError
                    // included, and then requests a collection.
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    System.gc();
                }
            } else {
                activity.showToast(activity.getString(R.string.share_error_no_bitmap), Toast.LENGTH_SHORT);
            }
        } else {
            activity.showToast(activity.getString(R.string.share_error_no_note), Toast.LENGTH_SHORT);
        }
        activity.handler.sendEmptyMessageDelayed(7, 500L);
    }
}
