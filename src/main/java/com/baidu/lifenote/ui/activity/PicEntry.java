/*
 * Pair of a note guid (noteId) and a resource hash (path) that PicPreloadThread queues instead of
 * loading at once.
 */
package com.baidu.lifenote.ui.activity;

class PicEntry {

    public String noteId;

    public String path;

    final PicBroadcastActivity activity;

    PicEntry(PicBroadcastActivity activity) {
        this.activity = activity;
    }

}
