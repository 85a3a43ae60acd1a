/*
 * Stand-in for the outside sync library (com.baidu.bsfs): one side of a conflict handed to a
 * MergeStrategy. content is the entry's data as text (a record's JSON, a file's bytes as UTF-8),
 * null when that side has deleted it.
 */
package com.baidu.bsfs;

public class Entry {

    public String content;

    public Entry(String content) {
        this.content = content;
    }
}
