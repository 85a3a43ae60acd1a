/*
 * Passes sync broadcasts on to the owning note activity's handleSyncEvent. It holds the activity's
 * syncLock while doing so, so delivery never interleaves with any other code that locks the same
 * object.
 */
package com.baidu.lifenote.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class BaseNoteSyncReceiver extends BroadcastReceiver {

    final BaseNoteActivity activity;
    BaseNoteSyncReceiver(BaseNoteActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        synchronized (activity.syncLock) {
            if (!activity.receiverRegistered || !activity.isFinishing()) {
                activity.handleSyncEvent(context, intent);
            }
        }
    }
}
