package com.baidu.lifenote.client;

import com.baidu.bsfs.Entry;
import com.baidu.bsfs.MergeStrategy;

/**  
 * @ClassName: RemoteWinsMerge
 * @Description: merge strategy that resolves every conflict with 0.
 */
class RemoteWinsMerge implements MergeStrategy {

    final SyncManager syncManager;

    RemoteWinsMerge(SyncManager syncManager) {
        this.syncManager = syncManager;
    }

    @Override
    public int merge(String path, Entry local, Entry remote) {
        // The answer never depends on the path or on either entry.
        return 0;
    }
}
