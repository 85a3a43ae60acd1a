/*
 * Gives the tb_note_types table URI under LifeNoteUris' base, sharing the column base with
 * NoteTypes.
 */
package com.baidu.lifenote.provider;

import android.net.Uri;

/**
 * 笔记类型表（tb_note_types）
 * 
 */
public final class TbNoteTypes extends NoteTypesColumnsBase {

    // 表的URI
    public static Uri getTbNoteTypesUri() {
        return Uri.withAppendedPath(LifeNoteUris.getBaseUri(), "tb_note_types");
    }
}
