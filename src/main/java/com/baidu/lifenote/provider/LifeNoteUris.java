package com.baidu.lifenote.provider;

import android.content.ContentResolver;
import android.net.Uri;

/**
 * LifeNote Uris
 * 
 */
public final class LifeNoteUris {
    
    // 基地址
    private final static Uri baseUri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + NoteContentProvider.authority);
    
    private static Uri overrideUri = null;
    
    public static Uri getBaseUri() {
        return overrideUri != null ? overrideUri : baseUri;
    }
}
