/*
 * Gives the tb_notescontents table URI under LifeNoteUris' base, inheriting the BaseColumns names.
 */
package com.baidu.lifenote.provider;

import android.net.Uri;

/**
 * 笔记正文表
 * 
 */
public final class NoteContents extends ContentsColumnsBase {

    // 表的URI
    public static Uri getContentsUri() {
        return Uri.withAppendedPath(LifeNoteUris.getBaseUri(), "tb_notescontents");
    }
}
