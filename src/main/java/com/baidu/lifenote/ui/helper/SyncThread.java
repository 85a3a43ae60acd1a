/*
 * Background thread that runs one SyncHelper.syncNotes pass and then clears the helper's syncing
 * and stop flags.
 */
package com.baidu.lifenote.ui.helper;

class SyncThread extends Thread {
    final SyncHelper owner;

    SyncThread(SyncHelper helper) {
        super();
        this.owner = helper;
    }

    @Override
    public void run() {
        owner.syncNotes();
        synchronized(this) {
            owner.syncing = false;
            owner.stopRequested = false;
        }
    }
}
