/*
 * Forwards every operation to the ContentResolver of the stored context, returning its results,
 * nulls included, unchanged. openInputStream rethrows the checked FileNotFoundException without
 * declaring it. This keeps the ContentAccessor signature, which declares no checked exceptions.
 * LocalContentAccessor extends this class and calls these methods for URIs outside the local
 * authority.
 */
package com.baidu.lifenote.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class ResolverAccessor implements ContentAccessor {

    /**
     * The context is stored as given; ContentGateway passes in its application context.
     */
    private Context context;

    /**
     * 通过给定Context的ContentResolver访问内容
     * @param context
     */
    public ResolverAccessor(Context context) {
        this.context = context;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.baidu.lifenote.provider.ContentAccessor#getType(android.net.Uri)
     */
    @Override
    public String getType(Uri uri) {
        // The resolver is fetched on each call rather than cached.
        return context.getContentResolver().getType(uri);
    }

    /*
     * (non-Javadoc)
     * @see com.baidu.lifenote.provider.ContentAccessor#openInputStream(android.net.Uri)
     */
    @Override
    public InputStream openInputStream(Uri uri) {
        try {
            return context.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            // Rethrown unchecked so the interface method needs no throws clause.
            throw sneakyThrow(e);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.baidu.lifenote.provider.ContentAccessor#query(android.net.Uri,
     * java.lang.String[], java.lang.String, java.lang.String[],
     * java.lang.String)
     */
    @Override
    public Cursor query(Uri url, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        return context.getContentResolver().query(url, projection, selection, selectionArgs, sortOrder);
    }

    /*
     * (non-Javadoc)
     * @see com.baidu.lifenote.provider.ContentAccessor#insert(android.net.Uri,
     * android.content.ContentValues)
     */
    @Override
    public Uri insert(Uri url, ContentValues initialValues) {
        return context.getContentResolver().insert(url, initialValues);
    }

    /*
     * (non-Javadoc)
     * @see com.baidu.lifenote.provider.ContentAccessor#delete(android.net.Uri,
     * java.lang.String, java.lang.String[])
     */
    @Override
    public int delete(Uri url, String where, String[] whereArgs) {
        return context.getContentResolver().delete(url, where, whereArgs);
    }

    /*
     * (non-Javadoc)
     * @see com.baidu.lifenote.provider.ContentAccessor#update(android.net.Uri,
     * android.content.ContentValues, java.lang.String, java.lang.String[])
     */
    @Override
    public int update(Uri url, ContentValues values, String where,
            String[] whereArgs) {
        return context.getContentResolver().update(url, values, where, whereArgs);
    }

    // 不声明受检异常地向调用方抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, and the erased cast throws the
        // original exception object unchanged.
        throw (T) thrown;
    }
}
