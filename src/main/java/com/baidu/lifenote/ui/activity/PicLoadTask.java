/*
 * Loads the next slideshow picture in the background and shows it on the UI thread. doInBackground
 * scans notes from a start index for the picture at position downloadIndex inside a note's bitmap
 * map and packages it as a PicSlide. onPostExecute draws the picture or a placeholder, then
 * schedules the next step through scheduleSlide. The task reads and writes PicBroadcastActivity
 * state (running, started, currentIndex, downloadIndex, viewedCount) from both threads, and
 * PicSlideshowStarter supplies the arguments.
 */
package com.baidu.lifenote.ui.activity;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.baidu.lifenote.R;

import java.util.Map;
import java.util.Set;

public class PicLoadTask extends AsyncTask<Integer, Integer, PicSlide> {

    private final PicBroadcastActivity activity;

    public PicLoadTask(PicBroadcastActivity activity) {
        this.activity = activity;
    }

    @Override
    protected PicSlide doInBackground(Integer... startIndex) {
        return loadNextItem(startIndex);
    }

    @Override
    protected void onPostExecute(PicSlide result) {
        showItem(result);
    }

    /**
     * Only startIndex[0] is read; the picture position within a note comes from
     * activity.downloadIndex rather than from the second argument.
     */
    protected PicSlide loadNextItem(Integer... startIndex) {
        PicSlide result = null;
        // A stopped slideshow returns null, which showItem handles as if no picture was found.
        if (!activity.running) {
            return result;
        }
        for (int i = startIndex[0]; i < activity.totalCount; i++) {
            Map<String, Bitmap> paths = activity.notesHelper.getResourceBitmaps(i);
            if (paths != null) {
                Set<String> keySet = paths.keySet();
                int imgtotal = paths.size();
                int index = 0;
                // Walks the map in its iteration order, counting entries, including those with a
                // null key or bitmap, until the count equals downloadIndex. For example, with
                // downloadIndex 1 the second entry is taken if its bitmap is present. If the entry
                // at that position has a null bitmap, the note yields nothing.
                for (String path : keySet) {
                    if (path == null) {
                        index++;
                        continue;
                    }
                    Bitmap imagePath = paths.get(path);
                    if (imagePath == null) {
                        index++;
                        continue;
                    }
                    if (index != activity.downloadIndex) {

                        index++;
                        continue;
                    } else {
                        // Moving downloadIndex past the chosen entry makes the next scan of this
                        // note pick its following picture.
                        activity.downloadIndex = index + 1;
                        CharSequence title = activity.notesHelper.getFormattedContent(i);
                        String caption = (title != null ? title.toString() : "");
                        long duration = activity.notesHelper.getCreated(i);
                        result = new PicSlide(activity);
                        result.setIndex(i);
                        result.setCaption(caption);
                        result.setBitmap(imagePath);
                        result.setDuration(duration);
                        // For a note with 3 pictures, positions 0 and 1 get isLast true and
                        // position 2 gets false. showItem moves to the next note only when it is
                        // false.
                        if (index == imgtotal - 1) {
                            result.setLast(false);
                        } else {
                            result.setLast(true);
                        }
                        activity.started = true;
                        return result;
                    }

                }
            }
            // A note with no match left resets downloadIndex, so the next note is scanned from its
            // first picture.
            activity.downloadIndex = 0;
        }
        return result;
    }

    /**
     * When no slide was found and nothing has started, shows the bundled placeholder with a
     * no-image caption and retries after 4 s. When no slide was found after pictures have started,
     * it restarts from note 0 with no delay. A found slide is drawn only while running, and 4 s is
     * scheduled in every non-null case.
     */
    protected void showItem(PicSlide slide) {
        if (slide == null) {
            if (!activity.started) {
                activity.started = true;
                Bitmap bitmap = activity.loadAssetBitmap("note.baidu.com/notes/a32cd4483bb05ecbeed777b3377cd37f.jpg");
                String caption = activity.getString(R.string.no_image_noti);
                if (activity.running) {
                    activity.surfaceView.setImageSrc(bitmap, caption, System.currentTimeMillis());
                    // Clearing started sends the next empty result back here, so the placeholder
                    // keeps showing every 4 s instead of restarting at 0 delay.
                    activity.started = false;
                    activity.currentIndex = 0;
                    activity.scheduleSlide(4000L);
                } else {
                    activity.scheduleSlide(4000L);
                }
            } else {
                // Past the last note: go back to the first note and continue at once.
                activity.started = false;
                activity.currentIndex = 0;
                activity.scheduleSlide(0L);
            }
        } else {
            if (slide.getBitmap() != null) {
                if (!activity.running) {
                    activity.scheduleSlide(4000L);
                    return;
                }
                activity.surfaceView.setImageSrc(slide.getBitmap(), slide.getCaption(),
                        slide.getDuration());
                if (!slide.isLast()) {
                    activity.currentIndex = slide.getIndex() + 1;
                    // Reset so that the next note is scanned from its first picture.
                    activity.downloadIndex = 0;

                }
                // Counts each picture actually drawn.
                activity.viewedCount++;
            }
            activity.scheduleSlide(4000L);

        }
    }

}
