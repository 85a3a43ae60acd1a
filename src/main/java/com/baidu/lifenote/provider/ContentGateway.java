/*
 * Routes content operations through one lazily chosen ContentAccessor. getInstance hands out a
 * shared gateway. Every query, insert, delete, update, type or stream call first asks
 * resolveAccessor. On its first call, resolveAccessor reads NoteContentProvider.enabled, builds
 * either a ResolverAccessor using the system ContentResolver or a LocalContentAccessor holding its
 * own provider, and caches it. Each call returns whatever the accessor returns, falling back to
 * null or 0 only when no accessor exists.
 */
package com.baidu.lifenote.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * 内容提供访问接口
 * 
 */
public class ContentGateway {

    /**
     * Created on the first getInstance call; once it exists, the context passed to later calls is
     * ignored.
     */
    private static ContentGateway instance = null;
    /**
     * Null until the first operation; after that the same accessor serves every call on this
     * gateway.
     */
    private ContentAccessor accessor = null;
    private Context context;

    public static ContentGateway getInstance(Context context) {
        if (instance == null) {
            instance = new ContentGateway(context);
        }
        return instance;
    }

    public ContentGateway(Context context) {
        // Holding the application context keeps a shorter-lived context, such as the one passed
        // in, from being kept alive by the shared instance.
        this.context = context.getApplicationContext();
    }

    public Cursor query(Uri url, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        ContentAccessor accessor = resolveAccessor();
        if (accessor != null) {
            return accessor.query(url, projection, selection, selectionArgs, sortOrder);
        } else {
            return null;
        }
    }

    public String getType(Uri uri) {
        ContentAccessor accessor = resolveAccessor();
        if (accessor != null) {
            return accessor.getType(uri);
        } else {
            return null;
        }
    }

    public Uri insert(Uri uri, ContentValues initialValues) {
        ContentAccessor accessor = resolveAccessor();
        if (accessor != null) {
            return accessor.insert(uri, initialValues);
        } else {
            return null;
        }
    }

    public int delete(Uri url, String where, String[] whereArgs) {
        ContentAccessor accessor = resolveAccessor();
        if (accessor != null) {
            return accessor.delete(url, where, whereArgs);
        } else {
            return 0;
        }
    }

    public int update(Uri uri, ContentValues values, String where,
            String[] whereArgs) {
        ContentAccessor accessor = resolveAccessor();
        if (accessor != null) {
            return accessor.update(uri, values, where, whereArgs);
        } else {
            return 0;
        }
    }

    /**
     * The accessors rethrow FileNotFoundException unchecked through sneakyThrow, so the declared
     * exception can still reach callers of this method.
     */
    public final InputStream openInputStream(Uri uri) throws FileNotFoundException {
        ContentAccessor accessor = resolveAccessor();
        if (accessor != null) {
            return accessor.openInputStream(uri);
        } else {
            return null;
        }
    }

    /**
     * 延迟创建访问器：走ContentResolver，或直接使用本地provider实例
     * @return ContentAccessor
     */
    private ContentAccessor resolveAccessor() {
        if (accessor == null) {
            // The flag is read only on this first call, so changing it later does not switch an
            // accessor that has already been built.
            if (NoteContentProvider.enabled) {
                accessor = new ResolverAccessor(context);
            } else {
                accessor = new LocalContentAccessor(context);
            }
        }
        return accessor;
    }
}
