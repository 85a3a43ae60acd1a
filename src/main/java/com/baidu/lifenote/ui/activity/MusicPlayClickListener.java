/*
 * Starts a media scan when none is under way and marks playing so repeated taps send nothing. It
 * schedules playbackRunnable 10 seconds later, and MediaScanReceiver cancels that runnable when
 * the scan ends.
 */
package com.baidu.lifenote.ui.activity;

import android.view.View;

class MusicPlayClickListener implements View.OnClickListener {
    final MusicSelActivity activity;

    MusicPlayClickListener(MusicSelActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (!activity.playing) {
            activity.sendScanBroadcast();
            activity.playing = true;
            if (activity.playbackRunnable != null && activity.handler != null) { // 10s无反应后，取消播放
                activity.handler.postDelayed(activity.playbackRunnable, 10 * 1000);
            }
        }
    }
}
