/*
 * Gives the tb_notes table URI under LifeNoteUris' base, sharing the column base with Notes.
 */
package com.baidu.lifenote.provider;

import android.net.Uri;

/**
 * 笔记表（tb_notes）
 * 
 */
public final class TbNotes extends NotesColumnsBase {

    // 表的URI
    public static Uri getTbNotesUri() {
        return Uri.withAppendedPath(LifeNoteUris.getBaseUri(), "tb_notes");
    }
}
