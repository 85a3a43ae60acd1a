/*
 * Accepts file names ending in "note.db.bsfs" unless they start with the given user prefix or with
 * "notunlogin". The held NoteService is never read here.
 */
package com.baidu.lifenote.service;

import java.io.File;
import java.io.FilenameFilter;

class BsfsDbFilter implements FilenameFilter {
    @Override
    public boolean accept(File dir, String filename) {
        return filename.endsWith("note.db.bsfs") && !filename.startsWith(userPrefix)
                && !filename.startsWith("notunlogin");
    }

    BsfsDbFilter(NoteService service, String userPrefix) {
        this.service = service;
        this.userPrefix = userPrefix;
    }

    final String userPrefix;
    final NoteService service;
}
