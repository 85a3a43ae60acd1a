/*
 * Accepts names starting with "user-" unless they end with the given suffix or with "notunlogin".
 * The NoteService field plays no part in the decision.
 */
package com.baidu.lifenote.service;

import java.io.File;
import java.io.FilenameFilter;

class UserFileFilter implements FilenameFilter {

    @Override
    public boolean accept(File dir, String filename) {
        return filename.startsWith("user-") && !filename.endsWith(suffix)
                && !filename.endsWith("notunlogin");
    }

    UserFileFilter(NoteService service, String suffix) {
        this.service = service;
        this.suffix = suffix;

    }

    final String suffix;
    final NoteService service;
}
