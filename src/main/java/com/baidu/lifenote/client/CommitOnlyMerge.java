package com.baidu.lifenote.client;

import com.baidu.bsfs.Entry;
import com.baidu.bsfs.MergeStrategy;

/**  
 * @ClassName: CommitOnlyMerge
 * @Description: merge strategy that resolves every conflict with 0.
 */
class CommitOnlyMerge implements MergeStrategy {

    final CommitOnlyClient client;

    CommitOnlyMerge(CommitOnlyClient client) {
        this.client = client;
    }

    @Override
    public int merge(String path, Entry local, Entry remote) {
        // The answer never depends on the path or on either entry.
        return 0;
    }
}
