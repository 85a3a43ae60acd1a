package com.baidu.lifenote.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.io.InputStream;

/**
 * 内容提供访问接口
 * 
 */
public interface ContentAccessor {

    /**
     * Each method mirrors the same-named ContentResolver call and takes the same arguments.
     */
    public Cursor query2(Uri uri, String[] projection,
            String selection, String[] selectionArgs,
            String sortOrder);

    public Uri insert2(Uri uri, ContentValues initialValues);

    public int delete2(Uri uri, String where,
            String[] whereArgs);

    public int update2(Uri uri, ContentValues values,
            String where, String[] whereArgs);

    public String getType2(Uri uri);

    public InputStream openInputStream2(Uri uri);
}
