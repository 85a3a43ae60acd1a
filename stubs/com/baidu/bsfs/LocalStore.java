/*
 * Stand-in for the outside sync library (com.baidu.bsfs): the local side of a Client, a folder of
 * files (FileLocalStore) or the records of an SQLite database (DatabaseLocalStore).
 */
package com.baidu.bsfs;

import java.io.File;
import java.io.IOException;
import java.util.Map;

interface LocalStore {

    /** What the store holds now of a key. */
    final class Info {
        final String hash;
        final long size;
        final long mtime;

        Info(String hash, long size, long mtime) {
            this.hash = hash;
            this.size = size;
            this.mtime = mtime;
        }
    }

    /** Every key in scope that the store holds. */
    Map<String, Info> scan(KeyFilter filter, Manifest manifest) throws IOException;

    /** The key's data, or null when the store does not hold it. */
    byte[] read(String key) throws IOException;

    /** Stores the data under the key and tells what the store now holds. */
    Info write(String key, byte[] data) throws IOException;

    /** Removes the key (for files also a whole folder). */
    void delete(String key) throws IOException;

    /** Whether the key can live in this store (for records: its table is still synced). */
    boolean holds(String key) throws IOException;

    /** Where the sync state for one remote store is kept. */
    File stateFile(String stateId);

    void close();
}
