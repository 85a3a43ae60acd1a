/*
 * Provider subclass that keys its database to the stored account and serves note files and note
 * content. getDatabaseName reads "user_id" from PreferenceStore, and onCreate registers a
 * preference listener built in the constructor. openFile turns match codes into file paths from
 * FileUtil, rejecting non-plain names, then opens them for "r" or "w". openAssetFile serves note
 * content for code 1005 through getNoteContent. getNoteContent falls back to a SyncService
 * download and then re-queries the contents table through this provider.
 */
package com.baidu.lifenote.provider;

import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.FileUtil;
import com.baidu.lifenote.common.NoteLog;
import com.baidu.lifenote.service.SyncService;
import com.baidu.lifenote.util.AccountUtil;
import com.baidu.lifenote.util.PreferenceStore;
import com.baidu.lifenote.util.StorageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 多帐号隔离provider
 * 
 */
public class NoteProvider extends NoteContentProvider {

    public static final String TAG = NoteProvider.class.getSimpleName();

    private SharedPreferences.OnSharedPreferenceChangeListener userIdListener;

    public NoteProvider() {
        super();
        // The listener is built once here, so the same object is the one registered in onCreate.
        userIdListener = new UserIdChangeListener(this);
    }

    /*
     * (non-Javadoc)
     * @see com.baidu.lifenote.provider.NoteContentProvider#onCreate()
     */
    @Override
    public boolean onCreate() {
        // The base setup runs before the listener is registered; the base result is ignored and
        // true is returned.
        super.onCreate();
        PreferenceStore.getInstance(getContext()).registerListener(userIdListener);
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.baidu.lifenote.provider.NoteContentProvider#openFile(android.net.Uri, java.lang.String)
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String filePath = null;
        // Any match code other than 1004 and 2002 leaves filePath null and ends in
        // FileNotFoundException below.
        int match = uriMatcher.match(uri);
        switch (match) {
            case 1004:
                // For a URI shaped like the ones getResourceUri builds, such as
                // notes/abc/resources/img.png, segment 1 is "abc" and segment 3 is "img.png".
                String guid = uri.getPathSegments().get(1);
                String fileName = uri.getPathSegments().get(3);
                // Both segments must pass isPlainName before they are joined into a path, so "..",
                // or a name holding a separator, throws here.
                if (!isPlainName(guid) || !isPlainName(fileName)) {
                    throw new FileNotFoundException("File:" + fileName);
                }
                filePath = FileUtil.getDataFilePath(guid, fileName);
                // A path outside FileUtil.getRootDir() that is opened for "r" is dropped whenever
                // isAccessible says no. Paths under the root, and any path opened for "w", pass.
                if ((filePath != null) && !filePath.startsWith(FileUtil.getRootDir())
                        && ("r".equals(mode)) && (!isAccessible(guid, fileName))) {
                    filePath = null;
                }
                break;
            case 1005:
                // Only the guid is read, so filePath stays null and openFile throws for this code.
                guid = uri.getPathSegments().get(1);
                break;
            case 2002:
                // Segment 1 is mapped through getResourceUri, and that URI's segments 1 and 3 then
                // act as note guid and file name, with the same checks as code 1004.
                Uri resUri = getResourceUri(uri.getPathSegments().get(1));
                if (resUri != null) {
                    String noteGuid = resUri.getPathSegments().get(1);
                    String resFileName = resUri.getPathSegments().get(3);
                    if (!isPlainName(noteGuid) || !isPlainName(resFileName)) {
                        throw new FileNotFoundException("File:" + resFileName);
                    }
                    filePath = FileUtil.getDataFilePath(noteGuid, resFileName);
                    if ((filePath != null)
                            && (!filePath.startsWith(FileUtil.getRootDir()))
                            && ("r".equals(mode))
                            && (!isAccessible(noteGuid, resFileName)))
                        filePath = null;
                }
                break;
            default:
                break;
        }
        if (filePath == null) {
            // filePath is null here, so the message reads "File:null".
            throw new FileNotFoundException("File:" + filePath);
        }
        ParcelFileDescriptor pfd = null;
        // Only the exact modes "r" and "w" are handled; any other string, such as "rw" or "wt",
        // leaves pfd null and throws at the end.
        if ("r".equals(mode)) {
            File file = new File(filePath);
            if (!file.exists()) {
                throw new FileNotFoundException("File:" + file);
            }
            pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } else if ("w".equals(mode)) {
            File file = new File(filePath);
            if (!file.exists()) {
                // A failed create is only logged, and only when Config.enabled is set. The open
                // below is still attempted, and ParcelFileDescriptor.open throws
                // FileNotFoundException if the file cannot be opened.
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    if (Config.enabled) {
                        NoteLog.formattedError(TAG, "Failed to create file:" + file + " from Uri: " + uri, e);
                    }
                }
            }
            pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_WRITE_ONLY);
        }
        if (pfd == null) {
            throw new FileNotFoundException("File:" + filePath);
        }
        return pfd;
    }

    /*
     * (non-Javadoc)
     * @see android.content.ContentProvider#openAssetFile(android.net.Uri, java.lang.String)
     */
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        AssetFileDescriptor afd = null;
        final int match = uriMatcher.match(uri);
        // For code 1005, null or empty content throws instead of producing an empty stream; all
        // other codes go to the base class.
        if (1005 == match) {
            String noteGuid = uri.getPathSegments().get(1);
            String content = getNoteContent(noteGuid);
            if ((content != null) && (content.length() > 0)) {
                afd = openNoteContentFile(content);
                if (afd == null) {
                    throw new FileNotFoundException("File:" + noteGuid);
                }
            } else {
                throw new FileNotFoundException("File:" + noteGuid);
            }
        } else {
            afd = super.openAssetFile(uri, mode);
        }
        return afd;
    }

    /**
     * downloadNoteContent download Note content from server
     * @param noteGuid
     */
    private boolean downloadNoteContent(String noteGuid) {
        // Returns false without calling SyncService when the account is not logged in or the
        // caller is on the main looper's thread. Otherwise it returns SyncService's result for the
        // file "content.ntml".
        boolean result = false;
        if (AccountUtil.isUnlogin(getContext())) {
            if (Config.enabled) {
                NoteLog.debug(TAG, "downloadNoteContent unlogin");
            }
            return result;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (Config.enabled) {
                NoteLog.debug(TAG, "downloadNoteContent in main thread");
            }
            return result;
        }
        return SyncService.downloadNoteContent(getContext(), noteGuid, "content.ntml");
    }

    /**
     * 资源文件当前一律视为不可访问
     * @param noteGuid
     * @param imageGuid
     */
    private boolean isAccessible(String noteGuid, String imageGuid) {
        return false;
    }

    /**
     * 判断是否为单级文件名（不含目录分隔符且不指向上级目录）
     * @param name
     */
    private static boolean isPlainName(String name) {
        // Rejects null, the empty string, ".", "..", and any name holding '/', '\\', the platform
        // separator or NUL. For example, "img.png" passes, while "a/b" and ".." fail.
        return (name != null) && (name.length() > 0)
                && !".".equals(name) && !"..".equals(name)
                && (name.indexOf('/') < 0) && (name.indexOf('\\') < 0)
                && (name.indexOf(File.separatorChar) < 0) && (name.indexOf('\0') < 0);
    }

    /**
     * 笔记资源文件的URI
     * @param noteGuid
     * @param fileName
     * @return Uri
     */
    public static Uri getResourceUri(String noteGuid, String fileName) {
        // Uri.withAppendedPath keeps the slashes in the appended text; for example, guid "abc" and
        // file "1.png" give base/notes/abc/resources/1.png.
        return Uri.withAppendedPath(Notes.getNotesUri(), noteGuid + "/resources/" + fileName);
    }

    @Override
    protected String getNoteContent(String noteGuid) {
        // The base lookup comes first; a download and a re-query happen only when it returns null.
        String content = super.getNoteContent(noteGuid);
        if ((content == null) && (downloadNoteContent(noteGuid))) {
            String selection = "note_guid=?";
            // This calls the provider's own query directly rather than going through a
            // ContentResolver, reading "content" from the first row that matches note_guid.
            Cursor cursor = query(NoteContents.getContentsUri(), new String[] {
                "content"
            }, selection, new String[] {
                noteGuid
            }, null);
            if (cursor != null) {
                if ((cursor.getCount() > 0) && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex("content");
                    content = cursor.getString(index);
                } else {
                    // A cursor with no rows leaves the result null even after a successful
                    // download.
                    content = null;
                }
                cursor.close();
            }
        }
        return content;
    }

    @Override
    protected String getDatabaseName() {
        // Read on every call, with "unlogin" when no id is stored, so each account maps to its own
        // file name through StorageUtils.
        String userId = PreferenceStore.getInstance(getContext())
                .getString("user_id", "unlogin");
        return StorageUtils.getDatabaseFileName(userId);
    }
}
