/*
 * Gives the resources table URI under LifeNoteUris' base, inheriting the BaseColumns names.
 */
package com.baidu.lifenote.provider;

import android.net.Uri;

/**
 * 资源表
 * 
 */
public final class Resources extends ResourcesColumnsBase {

    public static Uri  getResourcesUri() {
    	return Uri.withAppendedPath(LifeNoteUris.getBaseUri(), "resources");
    }
}
