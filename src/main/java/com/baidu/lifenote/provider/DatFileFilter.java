/*
 * Accepts file names ending in ".dat". The test is case-sensitive, and neither the directory
 * argument nor the held provider is consulted.
 */
package com.baidu.lifenote.provider;

import java.io.File;
import java.io.FilenameFilter;

/**
 * 文件名过滤器
 * 
 */
class DatFileFilter implements FilenameFilter {
    final NoteContentProvider provider;

    DatFileFilter(NoteContentProvider provider) {
        this.provider = provider;
    }

    /*
     * (non-Javadoc)
     * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String)
     */
    @Override
    public boolean accept(File dir, String filename) {
        // A name that is exactly ".dat" also passes.
        return filename.endsWith(".dat");
    }
}
