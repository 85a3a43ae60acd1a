/*
 * Declares the query, insert, delete, update, type and stream operations that ContentGateway
 * forwards to; ResolverAccessor sends them through a ContentResolver and LocalContentAccessor
 * sends local-authority URIs straight to a provider instance.
 */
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

    public Cursor query(Uri uri, String[] projection,
            String selection, String[] selectionArgs,
            String sortOrder);

    public Uri insert(Uri uri, ContentValues initialValues);

    public int delete(Uri uri, String where,
            String[] whereArgs);

    public int update(Uri uri, ContentValues values,
            String where, String[] whereArgs);

    public String getType(Uri uri);

    public InputStream openInputStream(Uri uri);
}
