package com.baidu.lifenote.util;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * cache对应key的数据实体控制类
 * @ClassName: Entry
 */
final class Entry {
    // 对应的cache数据
    final DiskCache cache;
    // 数据的唯一键
    final String key;

    /** Lengths of this entry's files. */
    // each file's length
    final long[] lengths;

    /** True if this entry has ever been published */
    // 状态标识，true表示实际数据文件存在
    boolean readable;

    /** The ongoing edit or null if this entry is not being edited. */
    // 当前实体的开放编辑元素
    Editor currentEditor;

    /** The sequence number of the most recently committed edit to this entry. */
    // 该实体的当前序列号
    long sequenceNumber;

    Entry(DiskCache cache, String key) {
        this.cache = cache;
        this.key = key;
        // One length per value index; the count is fixed by valueCount.
        this.lengths = new long[cache.valueCount];
    }

    /**
     * Each number gets a leading space, e.g. lengths {3, 10} gives " 3 10".
     */
    public String lengthsToString() {
        StringBuilder result = new StringBuilder();
        for (long size : lengths) {
            result.append(' ').append(size);
        }
        return result.toString();
    }

    /**
     * The count must equal valueCount; an unparsable number rejects the line, though earlier slots
     * may already be overwritten.
     */
    void setLengths(String[] strings) throws IOException {
        if (strings.length != cache.valueCount) {
            throw invalidLineError(strings);
        }

        try {
            for (int i = 0; i < strings.length; i++) {
                lengths[i] = Long.parseLong(strings[i]);
            }
        } catch (NumberFormatException e) {
            throw invalidLineError(strings);
        }
    }

    /**
     * Always throws; the IOException return type lets callers write throw invalidLineError(...).
     */
    private IOException invalidLineError(String[] strings) throws IOException {
        throw new IOException("unexpected journal line: " + Arrays.toString(strings));
    }

    /**
     * Key "k", index 0 gives "k.0"; its dirty file is "k.0.tmp".
     */
    public File getCleanFile(int i) {
        return new File(cache.directory, key + "." + i);
    }

    public File getDirtyFile(int i) {
        return new File(cache.directory, key + "." + i + ".tmp");
    }
}
