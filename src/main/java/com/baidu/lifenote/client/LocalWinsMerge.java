package com.baidu.lifenote.client;

import com.baidu.bsfs.Entry;
import com.baidu.bsfs.MergeStrategy;

/**  
 * @ClassName: LocalWinsMerge
 * @Description: merge strategy that resolves every conflict with 1.
 */
class LocalWinsMerge implements MergeStrategy {

    final SyncManager syncManager;

    LocalWinsMerge(SyncManager syncManager) {
        this.syncManager = syncManager;
    }

    @Override
    public int merge(String path, Entry local, Entry remote) {
        // The answer never depends on the path or on either entry.
        return 1;
    }
}
