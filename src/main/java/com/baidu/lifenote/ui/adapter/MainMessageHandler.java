/*
 * Handler on the constructing thread's looper that passes every message, with its adapter, to
 * NoteListAdapter.handleUiMessage.
 */
package com.baidu.lifenote.ui.adapter;

import android.os.Handler;
import android.os.Message;

class MainMessageHandler extends Handler {
    final NoteListAdapter adapter;

    MainMessageHandler(NoteListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void handleMessage(Message msg) {
        NoteListAdapter.handleUiMessage(adapter, msg);

    }

}
