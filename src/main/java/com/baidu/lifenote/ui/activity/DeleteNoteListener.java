/*
 * Shows the confirmation dialog's result for deleting one note: on confirm it records a statistic,
 * deletes the note at the stored index, closes the dialog and stops audio playback; on cancel it
 * only closes the dialog.
 */
package com.baidu.lifenote.ui.activity;

import android.content.DialogInterface;

import com.baidu.lifenote.audio.AudioPlayer;
import com.baidu.lifenote.common.NoteUtils;
import com.baidu.lifenote.statistic.StatisticManager;
import com.baidu.lifenote.type.Note;

/**
 * 删除笔记确认操作
 * 
 */
class DeleteNoteListener implements DialogInterface.OnClickListener {
    final HomeActivity activity;
    /**
     * Position of the note in activity.noteCache; the same index is used to look up the note and
     * to delete it.
     */
    final int noteIndex;

    DeleteNoteListener(HomeActivity activity, int noteIndex) {
        this.activity = activity;
        this.noteIndex = noteIndex;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
            // The note is read before deleteNote because its template title is needed for the
            // statistic. Only notes whose flags pass NoteUtils.isMinIntValue are counted.
            Note note = activity.noteCache.getNote(noteIndex);
            if (note != null && NoteUtils.isMinIntValue(note.getFlags())) {
                StatisticManager.appendType(activity, "300022",
                        note.getTemplateTitle());
            }
            activity.deleteNote(noteIndex);
            activity.removeCustomDialog();
            // Audio is stopped after the delete, so playback does not continue once the note is
            // gone.
            AudioPlayer.getInstance(activity).stop();
            break;
        case DialogInterface.BUTTON_NEGATIVE:
            activity.removeCustomDialog();
            break;
        default:
            break;
        }
    }

}
