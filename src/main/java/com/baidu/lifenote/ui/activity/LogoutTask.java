/*
 * Logs the user out on the thread that runs it. It asks SyncService to cancel, waits for syncing
 * to stop, then logs out and closes the activity's custom dialog. SettingActivity's
 * syncStopPending flag is shared: the wait can be cut short by clearing it, and it is cleared at
 * the end.
 */
package com.baidu.lifenote.ui.activity;

import com.baidu.lifenote.service.SyncService;
import com.baidu.lifenote.util.AccountUtil;
import com.baidu.lifenote.util.AccountUtil.LoginMode;

class LogoutTask implements Runnable {

    private final SettingActivity activity;

    LogoutTask(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        SyncService.cancelSync(activity, false);
        // wait the sync thread to stop
        while (SyncService.isSyncing() && activity.syncStopPending) {
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                ;
            }
        }
        if (activity.syncStopPending) {
            AccountUtil.logout(activity, LoginMode.USER_LOGIN, (byte) 0);
        }
        // Reset the shared flag whether or not the logout ran.
        activity.syncStopPending = false;
        activity.removeCustomDialog();
    }

}
