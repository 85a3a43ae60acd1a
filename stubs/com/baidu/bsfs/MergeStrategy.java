/*
 * Stand-in for the outside sync library (com.baidu.bsfs): decides a conflict, an entry changed
 * both here and in the remote store since the last sync. Return 1 to take the remote entry into
 * the local storage, 0 to keep the local one (a later commit then sends it to the remote store).
 */
package com.baidu.bsfs;

public interface MergeStrategy {

    int merge(String key, Entry remote, Entry local);
}
