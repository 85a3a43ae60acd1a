/*
 * An IntentService whose handler does nothing with any intent, so starting it performs no work.
 */
package com.baidu.lifenote.service;

import android.app.IntentService;
import android.content.Intent;

public class ShareNoteService extends IntentService {

    public ShareNoteService() {
        super("ShareNoteService");
    }

    public ShareNoteService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

    }

}
