package com.baidu.lifenote.template.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.baidu.lifenote.type.NoteType;

class NoteTypeCreateReceiver extends BroadcastReceiver {

    final NoteTypePanel panel;

    NoteTypeCreateReceiver(NoteTypePanel panel) {
        this.panel = panel;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only this action is handled, and any other broadcast is ignored.
        if ("com.baidu.lifenote.action.NOTE_TYPE_CREATE_DONE"
                .equals(intent.getAction())) {
            NoteType nt = intent.getParcelableExtra("note_type");
            // An intent without a note_type extra is ignored. Otherwise the new type goes to
            // selectNoteType and the list is reloaded.
            if (nt != null) {
                panel.selectNoteType(nt);
                panel.startLoad();
            }
        }
    }

}
