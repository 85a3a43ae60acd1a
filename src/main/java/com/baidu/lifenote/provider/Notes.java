/*
 * Gives the notes table URI under LifeNoteUris' base; getResourceUri extends this path.
 */
package com.baidu.lifenote.provider;

import android.net.Uri;

/**
 * 笔记表
 * 
 */
public final class Notes extends NotesColumnsBase {

	// 表的URI
    public static Uri getNotesUri() {
        return Uri.withAppendedPath(LifeNoteUris.getBaseUri(), "notes");
    }
}
