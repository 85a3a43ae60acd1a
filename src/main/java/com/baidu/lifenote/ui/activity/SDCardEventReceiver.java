/*
 * Broadcast receiver that forwards storage events to BaseNoteActivity.handleSDCardEvent while
 * holding the activity's sdCardLock. Handling is therefore serialized with any other code that
 * takes the same lock.
 */
package com.baidu.lifenote.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class SDCardEventReceiver extends BroadcastReceiver {

    private final BaseNoteActivity activity;

    SDCardEventReceiver(BaseNoteActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        synchronized (activity.sdCardLock) {
            activity.handleSDCardEvent(context, intent);
        }
    }

}
