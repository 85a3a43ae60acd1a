/*
 * Stand-in for the outside sync library (com.baidu.bsfs): the remote side of a Client, one user's
 * part of the store. Every change gets the next version number of that part; a deleted key keeps a
 * marker (so other devices learn of the deletion). Writes name the version they build on and fail
 * with ConflictException when the key has moved on since.
 */
package com.baidu.bsfs;

import java.io.IOException;
import java.util.Map;

interface RemoteStore {

    final class Item {
        final long version;
        final String hash;
        final boolean deleted;

        Item(long version, String hash, boolean deleted) {
            this.version = version;
            this.hash = hash;
            this.deleted = deleted;
        }
    }

    final class ConflictException extends IOException {
        private static final long serialVersionUID = 1L;

        ConflictException(String key) {
            super("remote entry changed meanwhile: " + key);
        }
    }

    /** Every key the store knows, with its version. */
    Map<String, Item> list() throws IOException;

    /** The key's data, or null when it is deleted or unknown. */
    byte[] read(String key) throws IOException;

    /** Stores the data on top of version base (0: a new key) and returns the new version. */
    long write(String key, long base, String hash, byte[] data) throws IOException;

    /** Deletes the key on top of version base and returns the version of the deletion. */
    long remove(String key, long base) throws IOException;
}
