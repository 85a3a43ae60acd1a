/*
 * Builds image decode options for the slideshow and starts loading note images on a background
 * thread. A target width comes from the screen minus the card margins, and a default height from a
 * sample icon; both go into the activity's shared imageOptions. It then walks every note and takes
 * the first image resource of each. The first three images not yet loaded are requested from
 * ResourceManager at once. Later ones are appended to the activity's resourceQueue as PicEntry
 * objects.
 */
package com.baidu.lifenote.ui.activity;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.baidu.lifenote.R;
import com.baidu.lifenote.common.AppInfoUtil;
import com.baidu.lifenote.common.ImageSize;
import com.baidu.lifenote.common.ImageUtil.Options;
import com.baidu.lifenote.common.ImageUtil.Options.ScaleType;
import com.baidu.lifenote.common.NoteUtils;
import com.baidu.lifenote.common.StringUtils;
import com.baidu.lifenote.type.Note;
import com.baidu.lifenote.type.Resource;
import com.baidu.lifenote.type.ResourceAttributes;
import com.baidu.lifenote.ui.helper.ResourceManager;

import java.util.List;

class PicPreloadThread extends Thread {

    private final PicBroadcastActivity activity;

    private final Context context;

    PicPreloadThread(PicBroadcastActivity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    @Override
    public void run() {
        Resources resources = activity.getResources();
        int lrMargins = resources.getDimensionPixelSize(R.dimen.note_list_card_left_margin);
        // The icon is decoded at half size in ARGB_4444, and only its height is used.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_4444;
        options.inSampleSize = 2;
        Bitmap emptyIcon = BitmapFactory.decodeResource(resources, R.drawable.empty_icon,
                options);
        int swidth = AppInfoUtil.getScreenWidth(context);
        // For example, a 1080 px screen with 30 px margins gives width 1020. An icon 100 px tall
        // gives a default height of 260. 1020 / 1.6 gives 637, so the cap is max(637, 260) = 637.
        int imageDefaultWidth = swidth - lrMargins * 2;
        int imageDefaultHeight = emptyIcon.getHeight() * 2 + lrMargins * 2;
        int maxImageHeight = (int) (imageDefaultWidth / 1.6f);
        maxImageHeight = Math.max(maxImageHeight, imageDefaultHeight);
        ImageSize dst = new ImageSize(imageDefaultWidth, imageDefaultHeight);
        // imageOptions is stored on the activity and passed to every loadResource call below, so
        // it must be set before the loop.
        activity.imageOptions = new Options();
        activity.imageOptions.reqWidth = dst.width;
        activity.imageOptions.reqHeight = dst.height;
        activity.imageOptions.scaleType = ScaleType.SCALE_CENTER_CROP;
        activity.imageOptions.preferredConfig = Bitmap.Config.RGB_565;
        activity.imageOptions.purgeable = true;
        activity.imageOptions.inputShareable = true;
        int count = 0;
        for (int i = 0; i < activity.totalCount; i++) {
            Note note = activity.notesHelper.getNote(i);
            // An empty hash means the note has no image, and the note is skipped below.
            String hash = "";
            String guid = "";
            List<Resource> resources2 = note.getResources();
            if (resources2 != null && !resources2.isEmpty()) {
                for (Resource res : resources2) {
                    if (NoteUtils.isImageMime(res.getMimeType())) {
                        hash = res.getHash();
                        guid = note.getGuid();
                        ResourceAttributes attrs = res.getAttributes();
                        int width = attrs.getWidth();
                        int height = attrs.getHeight();
                        // Scales the image height to the target width and clamps it between the
                        // default and maximum heights. For example, a 2000x1000 image at width
                        // 1020 gives 510, which stays within 260..637.
                        if (width > 0 && height > 0) {
                            height = (height * imageDefaultWidth / width);
                            height = Math.min(height, maxImageHeight);
                            dst.height = Math.max(imageDefaultHeight, height);
                        }
                        // Only the first image resource of each note is used.
                        break;
                    }
                }
            }
            if (!StringUtils.isBlank(hash)) {
                // Images already loaded are neither loaded again nor queued.
                if (!ResourceManager.getInstance(context).isLoaded(guid, hash)) {
                    // load the first three images now, queue the rest
                    if (count < 3) {
                        ResourceManager.getInstance(context).loadResource(guid, hash,
                                Resource.ResourceType.IMAGE.ordinal(), activity.imageOptions);
                        // count only grows for direct loads, so queued entries do not use up the
                        // three immediate slots.
                        count++;
                    } else {
                        PicEntry entry = new PicEntry(activity);
                        entry.noteId = guid;
                        entry.path = hash;
                        activity.resourceQueue.add(entry);
                    }
                }

            }
        }
    }
}
