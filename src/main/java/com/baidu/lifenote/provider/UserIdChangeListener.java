package com.baidu.lifenote.provider;

import android.content.SharedPreferences;

import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.NoteLog;
import com.baidu.lifenote.ui.helper.SyncHelper;

/**
 * A preference listener that watches user ID changes: it cancels the running
 * sync, waits for it to stop, recreates the database and starts syncing again.
 */

class UserIdChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

    final NoteProvider provider;

    UserIdChangeListener(NoteProvider provider) {
        this.provider = provider;
    }

    /**
     * Other preference keys are ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("user_id".equals(key)) {
            SyncHelper syncHelper = SyncHelper.getInstance(provider.getContext());
            syncHelper.cancelSync();

            // Polls every 50 ms until the sync stops, blocking the calling thread. An interrupt is
            // only logged, and the wait continues.
            while (syncHelper.isSyncing()) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ie) {
                    if (Config.enabled) {
                        NoteLog.formattedError(NoteProvider.TAG, "Error : cancelSync sync data ", ie);
                    }
                }
            }

            // Runs only after syncing has stopped, so the sync cannot write into the database
            // while it is being recreated.
            provider.creatDatabase();

            syncHelper.startSync();
        }
    }
}
