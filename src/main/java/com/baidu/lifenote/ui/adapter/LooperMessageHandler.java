/*
 * Handler bound to a given looper that passes every message, with its adapter, to
 * NoteListAdapter.handleWorkerMessage, which therefore runs on that looper's thread.
 */
package com.baidu.lifenote.ui.adapter;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class LooperMessageHandler extends Handler {
    final NoteListAdapter adapter;

    LooperMessageHandler(NoteListAdapter adapter, Looper looper) {
        super(looper);
        this.adapter = adapter;
    }

    @Override
    public void handleMessage(Message msg) {
        NoteListAdapter.handleWorkerMessage(adapter, msg);

    }

}
