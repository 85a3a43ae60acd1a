/*
 * Imports notes from a separate SQLite file on external storage into the app's content providers.
 * startSync, when the file exists, sets syncing and starts a SyncThread, which runs syncNotes; for
 * each active note, syncNotes reads its content, tags and resources from the file and passes them
 * to insertNote, which skips guids already present. After a full pass that was not cancelled, the
 * file is deleted and a SYNC_PLUGIN_DATA_DONE local broadcast is sent. cancelSync only raises
 * stopRequested, which the loop checks between notes, and the thread clears both flags when it
 * ends. The one instance holds the application context and a single lazily opened database helper
 * that every query shares.
 */
package com.baidu.lifenote.ui.helper;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.baidu.lifenote.common.AppInfoUtil;
import com.baidu.lifenote.common.FileUtil;
import com.baidu.lifenote.provider.DatabaseContextWrapper;
import com.baidu.lifenote.provider.FilteredValues;
import com.baidu.lifenote.provider.NoteContents;
import com.baidu.lifenote.provider.NoteDbHelper;
import com.baidu.lifenote.provider.Notes;
import com.baidu.lifenote.provider.Resources;
import com.baidu.lifenote.provider.Tags;

import java.io.File;
import java.util.ArrayList;

/**
 * 从笔记同步本地日记
 */
public class SyncHelper {
    private static SyncHelper instance;

    private Context context;

    /**
     * Opened lazily by openDatabase and dropped by closeDatabase; every query method goes through
     * it.
     */
    private NoteDbHelper database;

    /**
     * Package-private so SyncThread can clear it; true from startSync until the thread ends.
     */
    boolean syncing;

    /**
     * Checked before and during the note loop; set by cancelSync, and cleared when a sync starts
     * or ends.
     */
    boolean stopRequested;

    private SyncHelper(Context context) {
        this.context = context;
    }

    /**
     * Keeps the application context rather than the caller's, because the instance outlives
     * callers.
     */
    public static SyncHelper getInstance(Context context) {
        if (instance == null) {
            instance = new SyncHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * 插件数据库中是否有有效日记
     */
    public boolean hasActiveNotes() {
        // Looks for active rows in the file's notes table; the connection stays open while a sync
        // runs, so the thread's database is not closed under it.
        boolean result = false;
        if (FileUtil.fileExists(getDatabasePath()) && openDatabase() != null) {
            String selection = "active" + "=1";
            Cursor cursor = openDatabase().query("notes", null, selection, null, null,
                    null, null);
            if (cursor != null) {
                result = cursor.moveToFirst() && cursor.getCount() > 0;
                cursor.close();
            }
            synchronized (this) {
                if (!syncing) {
                    closeDatabase();
                }
            }
        }
        return result;
    }

    public boolean isSyncing() {
        return syncing;
    }

    /**
     * A second call during a sync returns at once; without the file nothing starts.
     */
    public void startSync() {
        synchronized(this) {
            if (syncing) {
                return;
            }
        }
        if (databaseExists()) {
            synchronized(this) {
                syncing = true;
                stopRequested = false;
            }
            SyncThread thread = new SyncThread(this);
            thread.start();
        }
    }

    /**
     * Only raises the flag; syncNotes stops after the current note and then keeps the file.
     */
    public void cancelSync() {
        synchronized(this) {
            stopRequested = true;
        }
    }

    final boolean syncNotes() {
        // Returns true only when every active note was processed with no stop request and no
        // exception.
        boolean result = false;
        if (stopRequested) {
            return result;
        }

        if (openDatabase() == null) {
            return result;
        }

        String selection = "active" + "=1";
        Cursor cursor = openDatabase().query("notes", null, selection, null, null, null,
                null);
        // No cursor or no active notes means there is nothing to import, so the file is removed.
        if (cursor == null) {
            // 出错也要删掉DB
            closeDatabase();
            deleteDatabaseFile();
        } else if (cursor.getCount() == 0) {
            cursor.close();
            closeDatabase();
            deleteDatabaseFile();
        } else {
            boolean updateStatus = false;
            try {
                // Reads each row's note values with flags, then looks up that guid's content, tags
                // and resources before inserting.
                while (cursor.moveToNext() && !stopRequested) {
                    ContentValues values = NoteDbHelper.getNoteValuesWithFlags(cursor, true);
                    if (values != null) {
                        String guid = values.getAsString("guid");
                        ContentValues content = getNoteContent(guid);
                        ArrayList tags = getTags(guid);
                        ArrayList resources = getResources(guid);
                        insertNote(context, values, content, tags, resources);
                    }
                }
                // Reached only when the loop ends without throwing; a stop request also ends the
                // loop normally, which is why stopRequested is checked again below.
                updateStatus = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
                closeDatabase();
            }

            // After a cancel or a failure the file is kept, so a later sync can retry.
            if (!stopRequested && updateStatus) {
                deleteDatabaseFile();
                Intent intent = new Intent("com.baidu.lifenote.action.SYNC_PLUGIN_DATA_DONE");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                result = true;
            }
        }
        return result;
    }

    /**
     * Content from the first matching row of tb_notescontents, or null.
     */
    private ContentValues getNoteContent(String guid) {
        ContentValues values = null;
        Cursor cursor = openDatabase().query(
                "tb_notescontents",
                null,
                "note_guid" + " = ?",
                new String[] {
                        guid
                },
                null,
                null,
                null);
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                if (!cursor.isAfterLast()) {
                    values = NoteDbHelper.getNoteContentValues(cursor);
                }
            }
            cursor.close();
        }
        return values;
    }

    /**
     * Active tags for the guid, or null rather than an empty list when there are none; rows whose
     * values come back null are skipped.
     */
    private ArrayList getTags(String guid) {
        ArrayList lists = null;
        Cursor cursor = openDatabase().query(
                "tags",
                null,
                "active" + "=1" + " AND " + "note_guid" + " = ?",
                new String[] {
                        guid
                },
                null,
                null,
                null);
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                lists = new ArrayList();
                while (!cursor.isAfterLast()) {
                    ContentValues values = NoteDbHelper.getTagValuesWithFlags(cursor, true);
                    if (values != null) {
                        lists.add(values);
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return lists;
    }

    /**
     * Active resources for the guid, handled the same way as getTags.
     */
    private ArrayList getResources(String guid) {
        ArrayList lists = null;
        Cursor cursor = openDatabase().query(
                "resources",
                null,
                "active" + "=1" + " AND " + "note_guid"
                        + " = ?",
                new String[] {
                        guid
                },
                null,
                null,
                null);
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                lists = new ArrayList();
                while (!cursor.isAfterLast()) {
                    ContentValues values = NoteDbHelper.getResourceValuesWithFlags(cursor, true);
                    if (values != null) {
                        lists.add(values);
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return lists;
    }

    /**
     * Writes one note and its parts through the content resolver, unless its guid already exists
     * locally.
     */
    private static void insertNote(Context context, ContentValues noteValues,
            ContentValues contentValues, ArrayList tagValues, ArrayList resourceValues) {
        if (noteValues == null) {
            return;
        }

        String guid = noteValues.getAsString("guid");
        // 查询日记是否存在
        String[] projection = {
            "guid"
        };
        String selection = "guid" + " = ?";
        Cursor cursor = context.getContentResolver().query(
                Notes.getNotesUri(),
                projection,
                selection,
                new String[] {
                        guid
                },
                null);
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }

        if (count > 0) {
            // 本地已经存在，跳过此条同步日记
            return;
        }

        // The note row goes in first, then the content, tags and resources keyed by its guid; a
        // note without a guid is not written at all.
        ContentValues validValue = toNoteValues(noteValues);
        if (validValue != null) {
            // 1. insert note;
            context.getContentResolver().insert(Notes.getNotesUri(), validValue);
            // 2.insert note content;
            if (contentValues != null) {
                // Content without a note_guid is dropped.
                contentValues = toContentValues(contentValues);
            }
            if (contentValues != null) {
                context.getContentResolver().insert(NoteContents.getContentsUri(), contentValues);
            }
            // 3. insert tags;
            if (tagValues != null && tagValues.size() > 0) {
                // Tags without a guid are filtered out, and an empty result skips the bulk insert.
                ArrayList tempValues = new ArrayList(tagValues.size());
                int n = tagValues.size();
                for (int i = 0; i < n; i++) {
                    ContentValues value = toTagValues((ContentValues)tagValues.get(i));
                    if (value != null) {
                        tempValues.add(value);
                    }
                }
                tagValues = tempValues;
            }
            if (tagValues != null && tagValues.size() > 0) {
                context.getContentResolver().bulkInsert(Tags.getTagsUri(), 
                        (ContentValues[]) tagValues.toArray(new ContentValues[tagValues.size()]));
            }
            // 4. insert resouces;
            if (resourceValues != null && resourceValues.size() > 0) {
                // Resources are filtered the same way as tags.
                ArrayList tempValues = new ArrayList(resourceValues.size());
                int n = resourceValues.size();
                for (int i = 0; i < n; i++) {
                    ContentValues value = toResourceValues((ContentValues)resourceValues.get(i));
                    if (value != null) {
                        tempValues.add(value);
                    }
                }
                resourceValues = tempValues;
            }
            if (resourceValues != null && resourceValues.size() > 0) {
                context.getContentResolver().bulkInsert(Resources.getResourcesUri(), 
                        (ContentValues[]) resourceValues.toArray(new ContentValues[resourceValues.size()]));
            }
        }
    }

    /**
     * Null without a guid; otherwise only the note columns named below are carried over by
     * FilteredValues.
     */
    private static ContentValues toNoteValues(ContentValues values) {
        if (!values.containsKey("guid")) {
            return null;
        }

        FilteredValues temp = new FilteredValues(values);
        values = temp.copyIfPresent("guid")
                .copyIfPresent("notebook_guid")
                .copyIfPresent("title")
                .copyIfPresent("created")
                .copyIfPresent("updated")
                .copyIfPresent("deleted")
                .copyIfPresent("hash")
                .copyIfPresent("flags")
                .copyIfPresent("style")
                .copyIfPresent("templateName")
                .copyIfPresent("template")
                .copyIfPresent("labels")
                .copyIfPresent("fromApp")
                .copyIfPresent("weather")
                .copyIfPresent("address")
                .copyIfPresent("street")
                .copyIfPresent("district")
                .copyIfPresent("city")
                .copyIfPresent("province")
                .copyIfPresent("country")
                .copyIfPresent("latitude")
                .copyIfPresent("longitude")
                .copyIfPresent("altitude")
                .copyIfPresent("svn")
                .copyIfPresent("dirty")
                .copyIfPresent("active")
                .copyIfPresent("cached")
                .copyIfPresent("note_type_guid")
                .getResult();

        return values;
    }

    /**
     * Null without a guid; otherwise keeps only the resource columns named below.
     */
    private static ContentValues toResourceValues(ContentValues values) {
        if (!values.containsKey("guid")) {
            return null;
        }

        FilteredValues temp = new FilteredValues(values);
        values = temp.copyIfPresent("guid")
                .copyIfPresent("note_guid")
                .copyIfPresent("filename")
                .copyIfPresent("timestamp")
                .copyIfPresent("mime")
                .copyIfPresent("hash")
                .copyIfPresent("created")
                .copyIfPresent("recognised")
                .copyIfPresent("width")
                .copyIfPresent("height")
                .copyIfPresent("length")
                .copyIfPresent("duration")
                .copyIfPresent("address")
                .copyIfPresent("street")
                .copyIfPresent("district")
                .copyIfPresent("city")
                .copyIfPresent("province")
                .copyIfPresent("country")
                .copyIfPresent("latitude")
                .copyIfPresent("longitude")
                .copyIfPresent("altitude")
                .copyIfPresent("svn")
                .copyIfPresent("dirty")
                .copyIfPresent("active")
                .copyIfPresent("cached")
                .getResult();

        return values;
    }

    /**
     * Null without a guid; otherwise keeps only the tag columns named below.
     */
    private static ContentValues toTagValues(ContentValues values) {
        if (!values.containsKey("guid")) {
            return null;
        }
        FilteredValues temp = new FilteredValues(values);
        values = temp.copyIfPresent("guid")
                .copyIfPresent("note_guid")
                .copyIfPresent("identifier")
                .copyIfPresent("created")
                .copyIfPresent("svn")
                .copyIfPresent("dirty")
                .copyIfPresent("active")
                .getResult();

        return values;
    }

    /**
     * Null without note_guid; otherwise keeps note_guid, content and svn.
     */
    private static ContentValues toContentValues(ContentValues values) {
        if (!values.containsKey("note_guid")) {
            return null;
        }
        FilteredValues temp = new FilteredValues(values);
        values = temp.copyIfPresent("note_guid")
                .copyIfPresent("content")
                .copyIfPresent("svn")
                .getResult();

        return values;
    }

    private SQLiteDatabase openDatabase() {
        // The helper is created only when the file exists, pointing NoteDbHelper at the external
        // directory through DatabaseContextWrapper; the same helper serves later calls until
        // closeDatabase.
        if (database == null && databaseExists()) {
            DatabaseContextWrapper dbContext = new DatabaseContextWrapper(context,
                    Environment.getExternalStorageDirectory() + "/baidu/ime/lifenote/databases");
            database = new NoteDbHelper(dbContext, "lifenote.db");
        }

        if (database != null) {
            return database.getReadableDatabase();
        }

        return null;
    }

    /**
     * Clearing the field makes the next openDatabase create a new helper.
     */
    private void closeDatabase() {
        if (database != null) {
            database.close();
            database = null;
        }
    }

    @SuppressLint("NewApi")
    private void deleteDatabaseFile() {
        // On newer systems, SQLiteDatabase.deleteDatabase removes the file together with its
        // journal and related files; before that, the file and its -journal file are deleted
        // directly.
        String path = getDatabasePath();
        File file = new File(path);
        if (file.exists()) {
            if (AppInfoUtil.isJellyBeanOrLater()) {
                // 使用Android 4自带API删DB
                SQLiteDatabase.deleteDatabase(file);
            } else {
                String journalFile = path + "-journal";
                FileUtil.deleteRecursively(file);
                FileUtil.deletePath(journalFile);
            }
        }
    }

    private static boolean databaseExists() {
        return FileUtil.fileExists(getDatabasePath());
    }

    /**
     * Location under the external storage root; openDatabase builds the same place from the
     * directory and the file name.
     */
    private static String getDatabasePath() {
        return Environment.getExternalStorageDirectory() + "/baidu/ime/lifenote/databases" + File.separator + "lifenote.db";
    }
}
