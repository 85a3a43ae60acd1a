/*
 * Hands note drafts to NoteService for saving. A lazily created single instance wraps each draft
 * in a SAVE_NOTE intent, starts the service with it and then resets the draft, all under one lock
 * so that concurrent saves run one at a time.
 */
package com.baidu.lifenote.ui.helper;

import android.content.Context;
import android.content.Intent;

import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.NoteLog;
import com.baidu.lifenote.helper.Draft;
import com.baidu.lifenote.service.NoteService;

public class NoteCreateHelper {

    private static NoteCreateHelper instance;

    private Object lock = new Object();

    private NoteCreateHelper() {
    }

    public static NoteCreateHelper getInstance() {
        if (instance == null) {
            instance = new NoteCreateHelper();
        }
        return instance;
    }

    /**
     * A null draft or context does nothing; the service is addressed through the application
     * context.
     */
    public void saveDraft(Draft draft, Context context) {
        if (draft == null || context == null) {
            return;
        }

        synchronized(lock) {
            if (Config.enabled) {
                NoteLog.debug("NoteCreateHelper", "saveDraft: " + draft);
            }
            Intent intent = new Intent("com.baidu.lifenote.action.SAVE_NOTE", null, context
                    .getApplicationContext(), NoteService.class);
            intent.putExtra("draft", draft);
            context.startService(intent);
            draft.reset();
        }
    }

}
