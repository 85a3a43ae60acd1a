/*
 * Accepts every file name that does not start with a dot, so hidden entries are left out.
 */
package com.baidu.lifenote.service;

import java.io.File;
import java.io.FilenameFilter;

class HiddenFileFilter implements FilenameFilter {
    final NoteService service;

    HiddenFileFilter(NoteService service) {
        this.service = service;
    }

    @Override
    public boolean accept(File dir, String filename) {
        return !filename.startsWith(".");
    }
}
