/*
 * Toggles playback from the music list. pendingPosition holds the row being played, or -1 when
 * none. Tapping that row again stops the player and unchecks it; any other row starts playback and
 * moves the check mark there.
 */
package com.baidu.lifenote.ui.activity;

import android.view.View;
import android.widget.AdapterView;

import com.baidu.lifenote.statistic.StatisticManager;
import com.baidu.lifenote.ui.helper.AudioItem;

class MusicItemClickListener implements AdapterView.OnItemClickListener {
    final MusicSelActivity activity;

    MusicItemClickListener(MusicSelActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parentView, View view, int position, long id) {
        // Stopping sets pendingPosition back to -1, so the next tap on the same row starts it
        // again.
        if (activity.pendingPosition == position) { // 停止播放
            activity.stopPlayer();
            activity.pendingPosition = -1;
            AudioItem item = (AudioItem) activity.musicAdapter.getItem(position);
            if (item != null) {
                item.setChecked(false);
                activity.selectedItem = null;
                activity.musicAdapter.notifyDataSetChanged();
            }

        } else { // 开始播放
            AudioItem cur = (AudioItem) activity.musicAdapter.getItem(position);
            // Row 0 plays the background track instead of an AudioItem.
            if (position == 0) {
                activity.playBackground();

            } else {
                activity.playMusicItem(cur);
            }

            // 更新当前选中
            AudioItem pre = (AudioItem) activity.musicAdapter.getItem(activity.pendingPosition);
            cur = (AudioItem) activity.musicAdapter.getItem(position);
            // Example: with row 2 playing, tapping row 5 unchecks row 2, checks row 5, makes it
            // selectedItem and stores 5 as pendingPosition.
            if (pre != null) {
                pre.setChecked(false);
            }

            if (cur != null) {
                cur.setChecked(true);
                activity.selectedItem = cur;
            }
            activity.pendingPosition = position;
            activity.musicAdapter.notifyDataSetChanged();
            StatisticManager.appendId(activity.getApplicationContext(), "300033");
        }
    }

}
