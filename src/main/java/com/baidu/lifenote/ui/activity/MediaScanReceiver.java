/*
 * Follows media scanner broadcasts for MusicSelActivity. A finished full scan and a single-file
 * scan both cancel the pending playbackRunnable that MusicPlayClickListener scheduled, clear
 * playing and swap the progress bar back to the status button. Only the finished scan also reloads
 * music parameters from the music_list preference before refreshing the list. The scanner-started
 * broadcast is ignored.
 */
package com.baidu.lifenote.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.baidu.lifenote.util.PreferenceStore;

class MediaScanReceiver extends BroadcastReceiver {
    final MusicSelActivity activity;

    MediaScanReceiver(MusicSelActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action)) {
        } else if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
            activity.showRefreshResult(true);
            // Cancelling here stops the 10-second runnable from firing after the scan has already
            // ended.
            if (activity.playbackRunnable != null) {
                activity.handler.removeCallbacks(activity.playbackRunnable);
            }

            activity.playing = false;
            activity.statusProgressBar.setVisibility(View.INVISIBLE);
            activity.statusButton.setVisibility(View.VISIBLE);
            // When no music_list is stored, the default JSON lists a single background track path.
            String params = PreferenceStore.getInstance(context).getString("music_list",
                    "{\"music_param\":[\"music\\/play_background.mp3\"]}");
            activity.parseMusicParams(params);
            activity.refreshMusicList();

        } else if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(action)) {
            // A single-file scan resets the same state and rebuilds the list from the media
            // store.
            activity.showRefreshResult(true);
            activity.playing = false;
            activity.statusProgressBar.setVisibility(View.INVISIBLE);
            activity.statusButton.setVisibility(View.VISIBLE);
            if (activity.playbackRunnable != null) {
                activity.handler.removeCallbacks(activity.playbackRunnable);
            }
            activity.refreshMusicList();
        }
    }
}
