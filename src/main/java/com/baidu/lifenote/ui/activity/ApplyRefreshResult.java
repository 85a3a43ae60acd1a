/*
 * Runs on the activity's handler after HomeRefreshTask has built a NoteCache. It installs the
 * cache, lets the list adapter react by msgType, queues list messages and finally releases the
 * refresh lock that HomeRefreshTask took. Until that last block runs, any other HomeRefreshTask
 * stays blocked in its wait loop.
 */
package com.baidu.lifenote.ui.activity;

import android.widget.Toast;

import com.baidu.lifenote.R;
import com.baidu.lifenote.statistic.StatisticManager;
import com.baidu.lifenote.ui.helper.NoteCache;
import com.baidu.lifenote.util.AccountUtil;

class ApplyRefreshResult implements Runnable {
    final HomeRefreshTask task;
    final NoteCache cursor;

    ApplyRefreshResult(HomeRefreshTask task, NoteCache cursor) {
        this.task = task;
        this.cursor = cursor;
    }

    @Override
    public void run() {
        task.activity.setNoteCache(cursor);

        if (1 == task.msgType) {
            task.activity.noteListAdapter.addPendingGuid(task.noteGuid);
        }
        task.activity.noteCache = cursor;

        if (5 == task.msgType || 6 == task.msgType || 7 == task.msgType) {
            task.activity.noteListAdapter.collapseAll();
        } else if (2 == task.msgType || 1 == task.msgType || 3 == task.msgType) {
            task.activity.noteListAdapter.handleCacheChange(task.msgType, task.noteGuid);
        }

        int locateIndex = -1;
        // Only inserts and updates scroll to their note. When the new cache doesn't hold it, the
        // list is flagged as having more and a toast is shown instead.
        if (task.noteGuid != null && (1 == task.msgType || 2 == task.msgType)) {
            if (task.activity.noteCache.getNoteByGuid(task.noteGuid) == null) {
                if (task.activity.noteCache.hasMore()) {
                    task.activity.noteListView.setHasMore(true);
                }
                task.activity.showToast(R.string.invisible_note_waning, Toast.LENGTH_SHORT);

            } else {
                locateIndex = task.activity.noteCache.indexOfGuid(task.noteGuid);
            }
        }

        // Removing first keeps at most one message 1 queued, however many refreshes arrive
        // together.
        task.activity.handler.removeMessages(1);
        task.activity.handler.sendEmptyMessage(1);
        if (locateIndex >= 0) { // 定位处理
            task.activity.handler.removeMessages(9);
            task.activity.handler.sendMessage(task.activity.handler.obtainMessage(9, locateIndex, task.activity.getResources().getDimensionPixelOffset(R.dimen.home_header_bar_height)));
        }
        // Message 9 takes the index in arg1 and the header bar height in arg2; here index 0
        // scrolls to the top.
        if (7 == task.msgType) { // 回到列表顶部
            task.activity.handler.removeMessages(9);
            task.activity.handler.sendMessage(task.activity.handler.obtainMessage(9, 0, task.activity.getResources().getDimensionPixelOffset(R.dimen.home_header_bar_height)));
        }

        // The preference is cleared before the dialog opens, so the prompt appears at most once,
        // when the total is exactly 8 and nobody is logged in.
        if (task.activity.noteCache != null && task.activity.noteCache.getTotalCount() == 8 && AccountUtil.isUnlogin(task.activity)
                && task.activity.prefs.getBoolean("app_show_login_dialog", true)) {
            task.activity.prefs.putBoolean("app_show_login_dialog", false);
            StatisticManager.appendType(task.activity, "300016", "note_count");
            task.activity.showLoginDialog();
        }

        if (3 == task.msgType && task.activity.noteCache.isEmpty()) {
            task.activity.handler.sendMessageDelayed(task.activity.handler.obtainMessage(2, 4, 0), 500L);
        }

        // notify wakes one waiting HomeRefreshTask, which rechecks the flag in its own loop before
        // claiming it.
        synchronized (task.activity.syncLock) {
            task.activity.refreshing = false;
            task.activity.syncLock.notify();
        }
    }
}
