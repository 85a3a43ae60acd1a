/*
 * Controls one write session on a cache entry. newOutputStream returns streams to the entry's
 * dirty files, wrapped so that I/O failures set hasErrors. commit reads that flag to finish the
 * edit as a success, or as a failure followed by removing the key.
 */
package com.baidu.lifenote.util;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * cache文件写入控制器
 * @ClassName: Editor
 */
public final class Editor {
    final Entry entry;
    final DiskCache cache;
    boolean hasErrors;

    Editor(DiskCache cache, Entry entry) {
        this.cache = cache;
        this.entry = entry;
    }

    public OutputStream newOutputStream(int index) throws FileNotFoundException {
        synchronized (cache) {
            // Only the entry's current editor may open streams; any other editor gets
            // IllegalStateException.
            if (entry.currentEditor != this) {
                throw new IllegalStateException();
            }
            return new FaultHidingOutputStream(this, new FileOutputStream(entry.getDirtyFile(index)));
        }
    }

    public void commit() throws IOException {
        // If any write failed, the edit is completed as failed and the whole entry is removed.
        if (hasErrors) {
            cache.completeEdit(this, false);
            cache.remove(entry.key);
        } else {
            cache.completeEdit(this, true);
        }
    }

    public void abort() throws IOException {
        cache.completeEdit(this, false);
    }
}
