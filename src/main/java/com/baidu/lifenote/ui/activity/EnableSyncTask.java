/*
 * Turns sync back on: it marks sync enabled on the activity, clears the stored disable timestamp,
 * schedules the sync alarm, and on KitKat or later also starts a sync right away.
 */
package com.baidu.lifenote.ui.activity;

import com.baidu.lifenote.common.AppInfoUtil;
import com.baidu.lifenote.service.SyncService;
import com.baidu.lifenote.util.PreferenceStore;

/**
 * 开启同步任务
 *
 */
class EnableSyncTask implements Runnable {
    final HomeActivity activity;

    EnableSyncTask(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.syncEnabled = true;
        PreferenceStore.getInstance(activity).remove("sync_disable_timestamp");
        SyncService.setSyncAlarm(activity);
        if (AppInfoUtil.isKitKatOrLater()) {
            SyncService.startSync(activity);
        }
    }
}
