/*
 * Accepts file names ending in "note.db" unless they start with the given user prefix or with
 * "notunlogin". A name ending in "note.db.bsfs" does not match.
 */
package com.baidu.lifenote.service;

import java.io.File;
import java.io.FilenameFilter;

class NoteDbFilter implements FilenameFilter {
    @Override
    public boolean accept(File dir, String filename) {

        return filename.endsWith("note.db") && !filename.startsWith(userPrefix)
                && !filename.startsWith("notunlogin");
    }

    NoteDbFilter(NoteService service, String userPrefix) {
        this.service = service;
        this.userPrefix = userPrefix;
    }

    final String userPrefix;
    final NoteService service;
}
