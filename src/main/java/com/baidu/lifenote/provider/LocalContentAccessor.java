/*
 * Accessor that owns an in-process NoteContentProvider. URIs whose authority matches
 * NoteContentProvider.authority, ignoring case, go straight to that instance. All other URIs fall
 * through to the inherited ContentResolver path in ResolverAccessor. Construction attaches a
 * context to the provider before its onCreate runs, so the provider can use getContext() from the
 * first call. ContentGateway caches one accessor, so a gateway ends up with a single provider
 * instance.
 */
package com.baidu.lifenote.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

class LocalContentAccessor extends ResolverAccessor {

    /**
     * Each accessor builds its own provider instance rather than sharing one.
     */
    private NoteContentProvider provider;

    /**
     * 创建并直接持有一个本地NoteContentProvider实例
     * @param context
     */
    public LocalContentAccessor(Context context) {
        super(context);
        provider = new NoteContentProvider();
        // attachInfo gives the provider the context it later reads through getContext(); the
        // ProviderInfo is empty.
        provider.attachInfo(context, new ProviderInfo());
        provider.onCreate();
    }

    /*
     * (non-Javadoc)
     * @see com.baidu.lifenote.provider.ResolverAccessor#getType(android.net.Uri)
     */
    @Override
    public String getType(Uri uri) {
        if (isLocalUri(uri)) {
            return provider.getType(uri);
        } else {
            return super.getType(uri);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.baidu.lifenote.provider.ResolverAccessor#openInputStream(android.net.Uri)
     */
    @Override
    public InputStream openInputStream(Uri uri) {
        try {
            InputStream is = null;
            if (isLocalUri(uri)) {
                // Local streams are opened read-only through the provider's openAssetFile; when it
                // returns a null descriptor, the method returns a null stream.
                AssetFileDescriptor afd = provider.openAssetFile(uri, "r");
                if (afd != null) {
                    try {
                        is = afd.createInputStream();
                    } catch (IOException e) {
                        // The IOException becomes a FileNotFoundException so that the single catch
                        // below can rethrow it.
                        throw new FileNotFoundException("Unable to create stream");
                    }
                }
            } else {
                is = super.openInputStream(uri);
            }
            return is;
        } catch (FileNotFoundException e) {
            // Rethrown unchecked, so callers of ContentGateway.openInputStream still receive the
            // original FileNotFoundException.
            throw sneakyThrow(e);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.baidu.lifenote.provider.ResolverAccessor#query(android.net.Uri,
     * java.lang.String[], java.lang.String, java.lang.String[],
     * java.lang.String)
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        if (isLocalUri(uri)) {
            return provider.query(uri, projection, selection, selectionArgs, sortOrder);
        } else {
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.baidu.lifenote.provider.ResolverAccessor#insert(android.net.Uri,
     * android.content.ContentValues)
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        if (isLocalUri(uri)) {
            return provider.insert(uri, initialValues);
        } else {
            return super.insert(uri, initialValues);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.baidu.lifenote.provider.ResolverAccessor#delete(android.net.Uri,
     * java.lang.String, java.lang.String[])
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        if (isLocalUri(uri)) {
            return provider.delete(uri, where, whereArgs);
        } else {
            return super.delete(uri, where, whereArgs);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.baidu.lifenote.provider.ResolverAccessor#update(android.net.Uri,
     * android.content.ContentValues, java.lang.String, java.lang.String[])
     */
    @Override
    public int update(Uri uri, ContentValues values, String where,
            String[] whereArgs) {
        if (isLocalUri(uri)) {
            return provider.update(uri, values, where, whereArgs);
        } else {
            return super.update(uri, values, where, whereArgs);
        }
    }

    private boolean isLocalUri(Uri uri) {
        // equalsIgnoreCase returns false for a null authority, so such URIs take the
        // ContentResolver path.
        return NoteContentProvider.authority.equalsIgnoreCase(uri.getAuthority());
    }

    // 不声明受检异常地向调用方抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so no throws clause is needed. The
        // cast is unchecked and erased at run time, so the original exception object is thrown
        // unchanged. The RuntimeException return type only lets callers write "throw
        // sneakyThrow(e)".
        throw (T) thrown;
    }
}
