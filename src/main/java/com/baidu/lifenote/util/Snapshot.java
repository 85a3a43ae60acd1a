/*
 * Read-only view of one cache entry: one open input stream per value index. close closes each
 * stream, ignoring errors.
 */
package com.baidu.lifenote.util;

import java.io.Closeable;
import java.io.InputStream;

public final class Snapshot implements Closeable {
    
    final DiskCache cache;
    /** A snapshot of the values for each entry. */
    private final InputStream[] streams;
    private final String key;
    private final long sequenceNumber;

    Snapshot(DiskCache cache, String key, long sequenceNumber, InputStream[] streams) {
        this.cache = cache;
        this.key = key;
        this.sequenceNumber = sequenceNumber;
        this.streams = streams;
    }
    
    public InputStream getInputStream(int index) {
        // An index outside the streams array throws ArrayIndexOutOfBoundsException.
        return streams[index];
    }
    
    @Override
    public void close() {
        for (InputStream in : streams) {
            DiskCache.closeQuietly(in);
        }
    }

}
