/*
 * Gives the tb_resources table URI under LifeNoteUris' base, sharing the column base with
 * Resources.
 */
package com.baidu.lifenote.provider;

import android.net.Uri;

/**
 * 资源表（tb_resources）
 * 
 */
public final class TbResources extends ResourcesColumnsBase {

    // 表的URI
    public static  Uri getTbResourcesUri() {
    	return Uri.withAppendedPath(LifeNoteUris.getBaseUri(), "tb_resources");
    }
}
