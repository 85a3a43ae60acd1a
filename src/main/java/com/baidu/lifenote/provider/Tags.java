/*
 * Gives the tags table URI under LifeNoteUris' base, inheriting the BaseColumns names.
 */
package com.baidu.lifenote.provider;

import android.net.Uri;

/**
 * 标签表
 * 
 */
public final class Tags extends TagsColumnsBase {

	// 表的URI
    public static Uri getTagsUri() {
        return Uri.withAppendedPath(LifeNoteUris.getBaseUri(), "tags");
    }
}
