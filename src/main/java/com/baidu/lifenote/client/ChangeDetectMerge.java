package com.baidu.lifenote.client;

import com.baidu.bsfs.Entry;
import com.baidu.bsfs.MergeStrategy;

/**  
 * @ClassName: ChangeDetectMerge
 * @Description: merge strategy that resolves every conflict with 1.
 */
class ChangeDetectMerge implements MergeStrategy {

    final ChangeDetector client;

    ChangeDetectMerge(ChangeDetector client) {
        this.client = client;
    }

    @Override
    public int merge(String path, Entry local, Entry remote) {
        // The answer never depends on the path or on either entry.
        return 1;
    }
}
