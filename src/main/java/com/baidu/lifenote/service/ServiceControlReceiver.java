/*
 * Handles two broadcast actions for SyncPhotoService and ignores all others. STOP_SYNC stops the
 * service. CLEAR_TOP marks the next notification as the first, empties the pending path queue and
 * resets the retry counter.
 */
package com.baidu.lifenote.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.NoteLog;

class ServiceControlReceiver extends BroadcastReceiver {
    final SyncPhotoService service;

    ServiceControlReceiver(SyncPhotoService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.baidu.lifenote.action.STOP_SYNC".equals(action)) {
            if (Config.enabled) {
                NoteLog.verbose(SyncPhotoService.TAG, "check image service stop");
            }
            service.stopSelf();
        } else if ("com.baidu.lifenote.action.CLEAR_TOP".equals(action)) {
            if (Config.enabled) {
                NoteLog.verbose(SyncPhotoService.TAG, "clear notification message rev");
            }
            service.firstNotification = true;
            // The queue is cleared under the same lock that PhotoQueueRunnable and
            // MediaStoreObserver take around their queue access.
            synchronized (service.pendingPaths) {
                service.pendingPaths.clear();
            }
            service.retryCount = 0;
        }
    }
}
