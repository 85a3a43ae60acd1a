/*
 * Gives the tb_tags table URI under LifeNoteUris' base, sharing the column base with Tags.
 */
package com.baidu.lifenote.provider;

import android.net.Uri;

/**
 * 标签表（tb_tags）
 * 
 */
public final class TbTags extends TagsColumnsBase {

    // 表的URI
    public static Uri getTbTagsUri() {
        return Uri.withAppendedPath(LifeNoteUris.getBaseUri(), "tb_tags");
    }
}
