/*
 * Handles the two buttons of the note-delete confirmation dialog in NoteShowActivity. The negative
 * button only closes the dialog. The positive button asks NoteService to delete the note on the
 * current pager page, then finishes the activity.
 */
package com.baidu.lifenote.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;

import com.baidu.lifenote.common.StringUtils;
import com.baidu.lifenote.service.NoteService;

/**
 * @ClassName NoteDeleteDialogListener
 * @Description 删除日记对话框监听器
 */
class NoteDeleteDialogListener implements android.content.DialogInterface.OnClickListener {

    final NoteShowActivity activity;

    NoteDeleteDialogListener(NoteShowActivity noteShowActivity) {
        activity = noteShowActivity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        switch (which) {
            // -2 is DialogInterface.BUTTON_NEGATIVE: cancel without touching the note.
            case -2:
                activity.removeCustomDialog();
                break;
            // -1 is BUTTON_POSITIVE. Without a notes helper nothing is deleted and only the dialog
            // is removed.
            case -1:
                if (activity.notesHelper != null) {
                    int pos = activity.pager.getCurrentItem();
                    String uuid = activity.notesHelper.getGroupTitle(pos);
                    // A blank guid skips the service call, but the activity still finishes below.
                    if (!StringUtils.isBlank(uuid)) {
                        Intent deleteService = new Intent("com.baidu.lifenote.action.DELETE_NOTE", null,
                                activity, NoteService.class);
                        deleteService.putExtra("note_guid", uuid);
                        activity.startService(deleteService);
                    }
                    activity.finishIfAlive();
                }
                activity.removeCustomDialog();
                break;
        }
    }
}
