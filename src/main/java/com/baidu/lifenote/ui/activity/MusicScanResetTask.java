/*
 * Puts the music screen back in its idle state: showRefreshResult(false), playing cleared,
 * progress bar hidden and status button shown.
 */
package com.baidu.lifenote.ui.activity;

import android.view.View;

class MusicScanResetTask implements Runnable {
    final MusicSelActivity activity;

    MusicScanResetTask(MusicSelActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.showRefreshResult(false);
        activity.playing = false;
        activity.statusProgressBar.setVisibility(View.INVISIBLE);
        activity.statusButton.setVisibility(View.VISIBLE);
    }
}
