/*
 * Merge callback for remote entries. Once setResults has supplied a list, each key shaped like
 * "tb_notes/?...=id" has its id and the list passed to SyncService.mergeNote. It returns 1 for
 * every key.
 */
package com.baidu.lifenote.service;

import com.baidu.bsfs.Entry;
import com.baidu.bsfs.MergeStrategy;
import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.NoteLog;

import java.util.List;

final class NoteMergeStrategy implements MergeStrategy {
    final SyncService service;

    private List results;

    NoteMergeStrategy(SyncService service) {
        this.service = service;
        results = null;
    }

    @Override
    public int merge(String key, Entry remoteEntry, Entry localEntry) {
        if (Config.enabled) {
            String bsfsData = remoteEntry.content;
            NoteLog.debug(SyncService.TAG, "Entry=" + bsfsData);
        }

        if (results != null) {
            // A result above 0 requires at least one character before "/?". The id is everything
            // after the first '=', so "tb_notes/?id=42" yields table "tb_notes" and id "42".
            int beginIndex = key.indexOf("/?");
            if (beginIndex > 0) {
                String buffer = key.substring(0, beginIndex);
                if ("tb_notes".equals(buffer)) {
                    beginIndex = key.indexOf('=');
                    String noteId = key.substring(beginIndex + 1);
                    service.mergeNote(noteId, results);
                }
            }
        }
        return 1;
    }

    public void setResults(List results) {
        this.results = results;
    }
}
