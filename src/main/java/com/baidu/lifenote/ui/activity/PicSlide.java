/*
 * Holds one slideshow picture built by PicLoadTask and read by its showItem step. It carries the
 * source note index, the bitmap, the caption, a long that PicLoadTask fills from the note's
 * creation time, and the isLast flag.
 */
package com.baidu.lifenote.ui.activity;

import android.graphics.Bitmap;

public class PicSlide {

    /**
     * Index of the source note; showItem sets currentIndex to one past it to move to the next
     * note.
     */
    private int index;

    private Bitmap bitmap;

    private String caption;

    private long duration;
    
    /**
     * PicLoadTask sets this true while the note has later pictures and false on its final picture.
     */
    private boolean isLast;

    final PicBroadcastActivity activity;

    public PicSlide(PicBroadcastActivity activity) {
        this.activity = activity;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
    
    public boolean isLast() {
        return isLast;
    }

    public void setLast(boolean isLast) {
        this.isLast = isLast;
    }


}
