/*
 * Callable that trims the cache to its size limit while holding the cache lock, then rebuilds the
 * journal when needed and resets redundantOpCount.
 */
package com.baidu.lifenote.util;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * 清理Cache空间的任务
 * @ClassName: JournalCleanupTask
 */
class JournalCleanupTask implements Callable<Void> {
    
    final DiskCache cache;
    
    JournalCleanupTask(DiskCache cache) {
        this.cache = cache;
    }
    
    /**
     * Computes a result.
     * 
     * @return computed result
     */
    @Override
    public Void call() throws IOException {
        return runCleanup();
    }
    
    public Void runCleanup() throws IOException {
        // Locks the same monitor that Editor.newOutputStream uses, so no new stream opens while
        // trimming or rebuilding is under way.
        synchronized (cache) {
            if (null == cache.journalWriter) { // 在Cache关闭的情况下，回收任务就不用执行了
                return null; // closed
            }
            cache.trimToSize();
            if (cache.journalRebuildRequired()) {
                cache.rebuildJournal();
                cache.redundantOpCount = 0;
            }
        }

        return null;
    }

}
