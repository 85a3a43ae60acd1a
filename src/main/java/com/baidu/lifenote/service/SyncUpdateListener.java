package com.baidu.lifenote.service;

import com.baidu.bsfs.Changed;
import com.baidu.bsfs.UpdateListener;
import com.baidu.lifenote.client.UpdateEntity;

import java.util.List;

/**
 * Appends each non-null change to the shared list, then applies all of it to the local tables. A
 * null list accepts the update without applying it.
 */
class SyncUpdateListener implements UpdateListener {
    final SyncService service;
    final List list;

    SyncUpdateListener(SyncService service, List list) {
        this.service = service;
        this.list = list;
    }

    @Override
    public boolean postUpdate(Changed[] changes) {
        if (list == null) {
            return true;
        }
        if (changes != null) {
            for (Changed change : changes) {
                if (change != null) {
                    list.add(new UpdateEntity(change));
                }
            }
        }
        // A non-zero apply result rejects the update and leaves databaseUpdated untouched.
        if (service.applyUpdates(list) != 0) {
            return false;
        }
        service.databaseUpdated = list.size() > 0;
        return true;
    }
}
