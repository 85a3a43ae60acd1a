/*
 * Gives the note_types table URI under LifeNoteUris' base, inheriting the BaseColumns names.
 */
package com.baidu.lifenote.provider;

import android.net.Uri;

/**
 * 笔记类型表
 * 
 */
public final class NoteTypes extends NoteTypesColumnsBase{
	
    // 表的URI
    public static Uri getNoteTypesUri() {
        return Uri.withAppendedPath(LifeNoteUris.getBaseUri(), "note_types");
    }
}
