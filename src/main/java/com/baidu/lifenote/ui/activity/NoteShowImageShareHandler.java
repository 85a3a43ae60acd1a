/*
 * Prepares the note pager and note-image sharing for NoteShowActivity from messages keyed by
 * msg.what. Message 1 carries a note guid in obj. It builds a fresh NoteHelper and, if any notes
 * exist, posts a NoteShowSwitchPageTask to the UI thread to open that note. Message 2 renders the
 * current page's note to a bitmap, writes a PNG, records a temp share image in a FileCache, builds
 * a ShareContent and hands it to activity.handler as message 6. While sharing it shows a loading
 * dialog through activity.handler and schedules that dialog's dismissal in the finally block.
 */
package com.baidu.lifenote.ui.activity;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.baidu.cloudsdk.social.share.ShareContent;
import com.baidu.lifenote.R;
import com.baidu.lifenote.cache.FileCache;
import com.baidu.lifenote.common.AppInfoUtil;
import com.baidu.lifenote.common.AsyncMessageHandler;
import com.baidu.lifenote.common.ImageUtil;
import com.baidu.lifenote.common.StringUtils;
import com.baidu.lifenote.helper.NoteHelper;
import com.baidu.lifenote.ui.helper.ShareCallbacks;
import com.baidu.lifenote.util.BitmapLoader;
import com.baidu.lifenote.util.StorageUtils;

import java.io.File;

/**
 * @ClassName NoteShowImageShareHandler
 * @Description 图片分享的异步Handler
 */
class NoteShowImageShareHandler extends AsyncMessageHandler {

    final NoteShowActivity activity;

    NoteShowImageShareHandler(NoteShowActivity noteshowactivity) {
        activity = noteshowactivity;
    }

    @Override
    public void handleMessage(Message m) {
        switch (m.what) {
            case 1:
                // Reset before the helper is swapped; the switch task sets the final index once it
                // has looked up the guid.
                this.activity.currentIndex = 0;
                String target = (String) m.obj;
                // An empty guid leaves the pager untouched.
                if (!TextUtils.isEmpty(target)) {
                    NoteHelper noteshelper = activity.createNotesHelper();
                    // With no notes there is nothing to show, so the activity is closed.
                    if (noteshelper.getCount() == 0) {
                        activity.finishIfAlive();
                    } else {
                        // Pager and adapter changes are made on the UI thread by the posted task.
                        activity.runOnUiThread(new NoteShowSwitchPageTask(this, noteshelper, target));
                    }
                }
                break;
            case 2:
                // The PNG and temp image go to external storage, so sharing stops here when it is
                // not mounted.
                if (!AppInfoUtil.isExternalStorageMounted()) {
                    activity.showToast(activity.getResources().getString(R.string.sdcard_unavailable_erroe),
                            Toast.LENGTH_LONG);
                    break;
                }
                int curpos = activity.pager.getCurrentItem();
                // Each check from here to the blank-guid test shows the same processing-error
                // toast and breaks out before the loading dialog is requested.
                if (curpos < 0 || activity.notesHelper == null) {
                    activity.showToast(activity.getResources().getString(R.string.share_error_bitmap_process),
                            Toast.LENGTH_LONG);
                    break;
                }
                String uuid = activity.notesHelper.getGroupTitle(curpos);
                if (StringUtils.isBlank(uuid)) {
                    activity.showToast(activity.getResources().getString(R.string.share_error_bitmap_process),
                            Toast.LENGTH_LONG);
                    break;
                }
                Bitmap bitmap = null;
                try {
                    Bundle data = new Bundle();
                    data.putString("msg", activity.getString(R.string.share_loading));
                    // Message 3 with arg1 2 makes NoteShowHandler show the loading dialog, whose
                    // text is in the "msg" key.
                    Message message = activity.handler.obtainMessage(
                            3, 2, 0, data);
                    message.sendToTarget();
                    // Breaking out of the try still runs the finally block, so the loading dialog
                    // is dismissed on every exit path, including this one and the missing-bitmap
                    // case.
                    if (activity.pagerAdapter != null) {
                        bitmap = BitmapLoader.load(activity.getApplicationContext(), uuid);
                    } else {
                        break;
                    }
                    if (bitmap == null) {
                        activity.showToast(activity.getString(R.string.share_error_no_bitmap), Toast.LENGTH_LONG);
                        break;
                    }
                    String file = StorageUtils.getShareImageFile();
                    ImageUtil.saveBitmap(bitmap, Bitmap.CompressFormat.PNG, 100, file);
                    File imageFile = new File(StorageUtils.createTempShareImage());
                    // Opens a FileCache over the LIFENOTE/.temp directory on external storage and
                    // the activity's image-share cache dir. It then adds the temp image and saves
                    // the cache back to that dir; the result replaces activity.baseHelper.
                    activity.baseHelper = FileCache.open(new File(Environment.getExternalStorageDirectory(), "LIFENOTE/.temp/"), 0, new File(StorageUtils.getImageShareCacheDir(activity)));
                    activity.baseHelper.add(imageFile);
                    FileCache.save(new File(StorageUtils.getImageShareCacheDir(activity)), activity.baseHelper);

                    String type;
                    String content;
                    if (imageFile != null && imageFile.exists()) {
                        Uri fileUri = Uri.fromFile(imageFile);
                        String notetypeguid = null;
                        // The template name picks the share text: love, slim and durex have their
                        // own strings, and any other template gets a single space.
                        type = activity.notesHelper.getTemplateName(curpos);
                        if ("love".equals(type)) {
                            content = activity.getString(R.string.share_content_love);
                        } else if ("slim".equals(type)) {
                            content = activity.getString(R.string.share_content_slim);
                        } else if ("durex".equals(type)) {
                            content = activity.getString(R.string.share_content_durex);
                        } else {
                            content = " ";
                        }
                        notetypeguid = activity.notesHelper.getNoteTypeGuid(curpos);
                        // The card type is recorded together with whether the note has a note-type
                        // guid.
                        ShareCallbacks.setCardType(type, notetypeguid != null);
                        ShareContent shareContent = new ShareContent();
                        shareContent.setContent(content);
                        shareContent.setImageUri(fileUri);
                        shareContent.setLinkUrl("http://notes.example");
                        shareContent.setWXMediaObjectType(2);
                        shareContent.setQQRequestType(5);
                        shareContent.setQZoneRequestType(0);
                        // Message 6 makes NoteShowHandler open the share panel.
                        activity.handler.sendMessage(activity.handler.obtainMessage(6, shareContent));
                    } else {
                        activity.showToast(activity.getString(R.string.share_error_bitmap_process),
                                Toast.LENGTH_LONG);
                    }
                } catch (OutOfMemoryError e) {
                    // A bitmap too large for memory is reported like any other processing failure.
                    activity.showToast(activity.getResources().getString(R.string.share_error_bitmap_process),
                            Toast.LENGTH_LONG);
                } finally {
                    // A still-queued show request (3) is dropped so it cannot open the loading
                    // dialog after this point; the dismiss (4) is delayed 500 ms.
                    activity.handler.removeMessages(3);
                    activity.handler
                            .sendEmptyMessageDelayed(4, 500);
                    // The bitmap is recycled only after it has been written to file.
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                }
                break;
        }
    }

}
