/*
 * Handles note, note-type, account and contact work off the main thread, one queued intent at a
 * time, choosing the work by the intent action. Actions that change notes or types cancel the
 * running sync, write through NoteStore or NoteTypeHelper, announce the outcome with a local
 * broadcast, then start sync again. Logging in resets the sync client and, when storage is
 * available, moves the not-logged-in user's config files, note files and dirty database rows into
 * the logged-in user's store before LOGIN_DONE is sent and a background task starts. Logging out
 * cancels the sync alarm and waits for sync to stop before reporting done.
 */
package com.baidu.lifenote.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.content.LocalBroadcastManager;

import com.baidu.lifenote.client.SyncManager;
import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.NoteLog;
import com.baidu.lifenote.common.StringUtils;
import com.baidu.lifenote.helper.Draft;
import com.baidu.lifenote.helper.NoteStore;
import com.baidu.lifenote.helper.NoteTypeHelper;
import com.baidu.lifenote.provider.NoteContents;
import com.baidu.lifenote.provider.NoteDbHelper;
import com.baidu.lifenote.provider.Notes;
import com.baidu.lifenote.provider.NoteTypes;
import com.baidu.lifenote.provider.Resources;
import com.baidu.lifenote.provider.Tags;
import com.baidu.lifenote.statistic.StatisticManager;
import com.baidu.lifenote.type.NoteType;
import com.baidu.lifenote.ui.helper.NoteLoader;
import com.baidu.lifenote.util.ContactListUploader;
import com.baidu.lifenote.util.PreferenceManager;
import com.baidu.lifenote.util.PreferenceStore;
import com.baidu.lifenote.util.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class NoteService extends IntentService {

    /**
     * Sent as the save_type extra of SAVE_NOTE_DONE. It is EDIT when the draft was opened in edit
     * mode or when identifiers were added, and CREATE otherwise.
     */
    public enum SaveType {
        CREATE, EDIT
    }

    public static final String[] CONTACT_PROJECTION = new String[] {
            Phone.DISPLAY_NAME,
            Phone.NUMBER,
            Phone.CONTACT_ID
    };

    /**
     * Android needs a public no-argument constructor to create a manifest-declared service; the
     * string names the worker thread.
     */
    public NoteService() {
        super("NoteService");
    }

    public NoteService(String name) {
        super(name);
    }

    /**
     * Each branch that writes data keeps the same order: cancel sync without waiting, write,
     * broadcast, start sync. The restarted pass therefore begins only after the write has
     * finished. Actions that match no branch are ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if ("com.baidu.lifenote.action.SAVE_NOTE".equals(action)) {
            cancelSync(false);
            Bundle b = intent.getExtras();
            // Requires extras that hold a Draft under "draft". getExtras() returns null when the
            // intent has no extras at all.
            Parcelable p = b.getParcelable("draft");
            Draft draft = (Draft)p;
            try {
                saveDraft(draft);
            } catch (IOException e) {
                if (Config.enabled) {
                    NoteLog.formattedError("NoteService", "Error : Enable and start sync %s", e);
                }
            }
            // Sync restarts even when saveDraft threw, because the IOException is only logged and
            // is not rethrown.
            SyncService.startSync(this);
        } else if ("com.baidu.lifenote.action.SAVE_NOTE_TAG".equals(action)) {
            cancelSync(false);
            List<String> noteIdent = intent.getStringArrayListExtra("note_tags");
            // With no identifiers or no note guid, nothing is written and sync stays cancelled.
            if (noteIdent != null && noteIdent.size() > 0) {
                String noteGuid = intent.getStringExtra("note_guid");
                if (noteGuid != null) {
                    boolean local_note_sync = saveNoteIdentifiers(noteGuid, noteIdent);
                    // Sync restarts only when NoteStore reported that the identifiers were added.
                    if (local_note_sync) {
                        SyncService.startSync(this);
                    }
                }
            }
        } else if ("com.baidu.lifenote.action.DELETE_NOTE".equals(action)) {
            String guid = intent.getStringExtra("note_guid");
            // DELETE_NOTE_START goes out before any work, and it goes out even when the guid extra
            // is missing; in that case the broadcast carries a null guid.
            Intent broadcast = new Intent("com.baidu.lifenote.action.DELETE_NOTE_START");
            broadcast.putExtra("note_guid", guid);
            broadcast.setPackage(getPackageName());
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
            cancelSync(false);
            if (guid != null) {
                deleteNote(guid);
            }
            // Sync restarts whether or not the delete succeeded, and also when no guid was given.
            SyncService.startSync(this);
        } else if ("com.baidu.lifenote.action.LOG_IN".equals(action)) {
            logIn();
        } else if ("com.baidu.lifenote.action.LOG_OUT".equals(action)) {
            String user = intent.getStringExtra("user_directory");
            // The user_directory extra is used only in logOut's start log message.
            logOut(user);

            // 读取联系人列表.
        } else if ("com.baidu.lifenote.action.READ_USER_CONTACT".equals(action)) {
            readUserContacts();

            // 创建 NoteType.
        } else if ("com.baidu.lifenote.action.NOTE_TYPE_CREATE".equals(action)) {
            Parcelable p = intent.getParcelableExtra("note_type");
            if (p != null) {
            	cancelSync(false);
                // The type is inserted first and then sent back in NOTE_TYPE_CREATE_DONE, so
                // receivers learn of it only after the insert has run.
                NoteType type = (NoteType) p;
                NoteTypeHelper.insert(this, type);
                Intent broadType = new Intent("com.baidu.lifenote.action.NOTE_TYPE_CREATE_DONE");
                broadType.putExtra("note_type", type);
                LocalBroadcastManager.getInstance(this).sendBroadcast(broadType);
                SyncService.startSync(this);
            }

            // 更新 NoteType.
        } else if ("com.baidu.lifenote.action.NOTE_TYPE_UPDATE".equals(action)) {
            String guid = intent.getStringExtra("note_type_guid");
            String name = intent.getStringExtra("note_type_name");
            String icon = intent.getStringExtra("note_type_icon");
            // Only the guid is required; name and icon are passed on to NoteTypeHelper.update as
            // read, possibly null.
            if (guid != null) {
                cancelSync(false);
                NoteTypeHelper.update(this, guid, name, icon);
                Intent broadType = new Intent("com.baidu.lifenote.action.NOTE_TYPE_UPDATE_DONE");
                LocalBroadcastManager.getInstance(this).sendBroadcast(broadType);
                SyncService.startSync(this);
            }

            // 删除 NoteType.
        } else if ("com.baidu.lifenote.action.NOTE_TYPE_DELETE".equals(action)) {
            String guid = intent.getStringExtra("note_type_guid");
            if (guid != null) {
                cancelSync(false);
                int delCount = NoteTypeHelper.deactivate(this, guid);
                // The deactivation count is recorded in statistics only when it is zero or more.
                // The DONE broadcast and the sync restart happen either way.
                if (delCount >= 0) {
                    StatisticManager.appendInt(getApplicationContext(), "300037", null, delCount);
                }
                Intent broadType = new Intent("com.baidu.lifenote.action.NOTE_TYPE_DELETE_DONE");
                LocalBroadcastManager.getInstance(this).sendBroadcast(broadType);
                SyncService.startSync(this);
            }
        }
    }

    /**
     * block true waits for the running sync to stop. Only logOut asks for that; every other caller
     * continues at once.
     */
    private void cancelSync(boolean block) {
    	SyncService.cancelSync(this, block);
    }

    /**
     * Saves first, then reports. A draft that carries its own action gets a bare broadcast with
     * that action and no result. Otherwise SAVE_NOTE_DONE carries the guid, the save type and the
     * boolean result. If NoteStore.saveDraft throws, no broadcast is sent at all.
     */
    private void saveDraft(Draft draft) throws IOException {
        boolean result = NoteStore.saveDraft(this, draft);
        SaveType type = SaveType.CREATE;
        // Any mode other than EDIT, including null, is reported as CREATE.
        if (draft.getMode() == Draft.DraftMode.EDIT) {
            type = SaveType.EDIT;
        }
        String broadcastAction = draft.getAction();
        if (StringUtils.isBlank(broadcastAction)) {
            Intent broadMsg = new Intent("com.baidu.lifenote.action.SAVE_NOTE_DONE");
            broadMsg.putExtra("note_guid", draft.getGuid());
            broadMsg.putExtra("save_type", type);
            broadMsg.putExtra("save_result", result);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadMsg);
        } else {
            Intent broadMsg = new Intent(broadcastAction);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadMsg);
        }
    }

    /**
     * On success, broadcasts SAVE_NOTE_DONE as an EDIT with result true. On failure it sends
     * nothing and returns false, so the caller does not restart sync.
     */
    private boolean saveNoteIdentifiers(String noteGuid, List<String> idents) {
        boolean result = NoteStore.addIdentifiers(this, noteGuid, idents);
        if (result) {
            Intent broadMsg = new Intent("com.baidu.lifenote.action.SAVE_NOTE_DONE");
            broadMsg.putExtra("note_guid", noteGuid);
            broadMsg.putExtra("save_type", SaveType.EDIT);
            broadMsg.putExtra("save_result", true);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadMsg);
        }
        return result;
    }

    private void deleteNote(String guid) {
        boolean result = NoteStore.deleteNote(this, guid, false);
        // Only a successful delete is announced; listeners that saw DELETE_NOTE_START receive no
        // DONE broadcast when the delete fails.
        if (result) {
            Intent broadNote = new Intent("com.baidu.lifenote.action.DELETE_NOTE_DONE");
            broadNote.putExtra("note_guid", guid);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadNote);
        }
    }

    private void logIn() {
        // the sync client of the previous user must not serve the new one
        SyncManager.reset();
        // The sync client is reset and its database upgraded before any migration, so the new
        // user's data is written with a fresh client.
        SyncManager.upgradeDatabase(this);

        // 如果存储不可用. 就不去读取sd卡上的数据了.
        if (!StorageUtils.isStorageAvailable(this)) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    new Intent("com.baidu.lifenote.action.LOGIN_DONE"));
        } else {
            // Migration runs before LOGIN_DONE is sent, so receivers of that broadcast already see
            // the migrated data. The NoteServiceTask thread starts afterwards and runs outside
            // this service's intent queue.
            migrateUnloginData();
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    new Intent("com.baidu.lifenote.action.LOGIN_DONE"));
            new Thread(new NoteServiceTask(this)).start();
        }
    }

    private void logOut(String user) {
        if (Config.enabled) {
            NoteLog.info("NoteService", "Log out start ..........." + user);
        }
        // The alarm is cancelled and the running sync is stopped with a blocking wait, so
        // LOGOUT_DONE is sent only after that wait has returned.
        SyncService.cancelSyncAlarm(this);
        cancelSync(true);

        if (Config.enabled) {
            // This step runs only while Config.enabled is set: if a config.xml exists under the
            // cache root's notes folder, the app_inject_notes preference is set and NoteLoader
            // starts loading.
            String loggedUserConf = StorageUtils.getCacheRoot()
                    + File.separator + "notes" + File.separator + "config.xml";
            if (new File(loggedUserConf).exists()) {
                PreferenceStore.getInstance(this).putBoolean("app_inject_notes", true);
                NoteLoader.getInstance(this).startLoading();
            }
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.baidu.lifenote.action.LOGOUT_DONE"));

        if (Config.enabled) {
            NoteLog.info("NoteService", "Log out done ...........");
        }
    }

    private void readUserContacts() {
        ContactListUploader.getInstance(this).uploadContacts();
    }

    private void migrateUnloginData() {
        moveUserFiles();
        migrateUnloginDatabase();
    }

    /**
     * Copies each entry that HiddenFileFilter accepts from the not-logged-in config directory into
     * the logged-in one; user.config is always skipped. Preferences are reloaded only if at least
     * one entry was copied. For example, a directory that holds only user.config copies nothing
     * and skips the reload.
     */
    private void moveUserFiles() {
        boolean configInited = false;
        String unloggedPath = StorageUtils.getUnloggedConfigDir();
        String loggedPath = StorageUtils.getConfigDirectory();
        File unloggedDir = new File(unloggedPath);
        String[] files = unloggedDir.list(new HiddenFileFilter(this));
        // A missing or unreadable directory makes list() return null, which is treated the same as
        // an empty directory.
        if (files == null || files.length == 0) {
            return;
        } else {
            for (String name : files) {
                if ("user.config".equals(name)) {
                    continue;
                }
                // The existing target is deleted first, so after the copy that path holds only the
                // unlogged entry.
                if (StorageUtils.fileExists(loggedPath + File.separator + name)) {
                    StorageUtils.deletePath(loggedPath + File.separator + name);
                }
                StorageUtils.copyPath(unloggedPath + File.separator + name,
                        loggedPath + File.separator + name);
                configInited = true;
            }
            if (configInited) {
                PreferenceManager.getInstance(this).reload();
            }
        }
    }

    /**
     * Opens the database file named for "unlogin", handles the note files before the rows, then
     * closes the database. The rows go into the current user's content provider.
     */
    private void migrateUnloginDatabase() {
        SQLiteDatabase db = new NoteDbHelper(this, StorageUtils.getDatabaseFileName("unlogin"))
                .getReadableDatabase();
        copyUnloginTables(db);
        copyDirtyRecords(db);
        db.close();
    }

    /**
     * Runs the two cleanup passes first, then copies every top-level entry of the not-logged-in
     * notes directory into the logged-in notes directory.
     */
    private void copyUnloginTables(SQLiteDatabase db) {
        removeInactiveNoteFiles(db);
        removeInactiveResourceFiles(db);

        String unloggedNotesPath = StorageUtils.getUnloggedNotesDir();
        File unloggedNotesDir = new File(unloggedNotesPath);
        String[] levelOneDirs = unloggedNotesDir.list();
        if (levelOneDirs != null && levelOneDirs.length > 0) {
            String loggedNotesPath = StorageUtils.getNotesDir();
            for (String one : levelOneDirs) {
                StorageUtils.copyPath(unloggedNotesPath + File.separator + one,
                        loggedNotesPath + File.separator + one);
            }
        }
    }

    /**
     * Copies active, dirty rows from the not-logged-in database into the current provider, in this
     * order: note types, tags, resources, notes, then note contents. Tags, resources and contents
     * are taken only when their owning note is itself active and dirty. A row is skipped when
     * hasRecord already finds its key. Each copied row is stored with dirty and active set to
     * true.
     */
    private void copyDirtyRecords(SQLiteDatabase db) {
        ContentResolver resolver = getContentResolver();

        String typeSelection = "guid" + "=?";
        String typeSql = "SELECT * FROM " + "note_types" +
                " WHERE " + "active" + "=1 AND " + "dirty" + "=1";
        Cursor noteTypeCursor = db.rawQuery(typeSql, null);
        if (noteTypeCursor != null) {
            // moveToFirst on an empty result leaves the cursor after the last row, so the loop
            // body never runs.
            noteTypeCursor.moveToFirst();
            while (!noteTypeCursor.isAfterLast()) {
                String guid = noteTypeCursor.getString(noteTypeCursor
                        .getColumnIndex("guid"));
                boolean exists = hasRecord(NoteTypes.getNoteTypesUri(),
                        typeSelection, new String[] {
                            guid
                        });
                if (!exists) {
                    ContentValues values = NoteDbHelper.getNoteTypeValues(noteTypeCursor);
                    values.put("dirty", true);
                    values.put("active", true);
                    resolver.insert(NoteTypes.getNoteTypesUri(), values);
                }
                noteTypeCursor.moveToNext();
            }
            noteTypeCursor.close();
        }

        String tagSelection = "guid" + "=?";
        String tagSql = "SELECT * FROM " + "tags" +
                " WHERE " + "active" + "=1 AND (" + "note_guid" +
                " IN (SELECT " + "guid" + " AS " + "guid" + " FROM " + "notes"
                + " WHERE " + "active" + "=1 AND " + "dirty" + "=1))";
        Cursor tagCursor = db.rawQuery(tagSql, null);
        if (tagCursor != null) {
            tagCursor.moveToFirst();
            while (!tagCursor.isAfterLast()) {
                String guid = tagCursor.getString(tagCursor
                        .getColumnIndex("guid"));
                boolean exists = hasRecord(Tags.getTagsUri(),
                        tagSelection, new String[] {
                            guid
                        });
                if (!exists) {
                    ContentValues values = NoteDbHelper.getTagValues(tagCursor);
                    values.put("dirty", true);
                    values.put("active", true);
                    resolver.insert(Tags.getTagsUri(), values);
                }
                tagCursor.moveToNext();
            }
            tagCursor.close();
        }

        String resSelection = "guid" + "=?";
        String resSql = "SELECT * FROM " + "resources" + " WHERE " + "active"
                + "=1 AND (" + "note_guid" + " IN (SELECT " + "guid" + " AS "
                + "guid"
                + " FROM " + "notes" + " WHERE " + "active" + "=1 AND "
                + "dirty" + "=1))";
        Cursor resourceCursor = db.rawQuery(resSql, null);
        if (resourceCursor != null) {
            resourceCursor.moveToFirst();
            while (!resourceCursor.isAfterLast()) {
                String guid = resourceCursor.getString(resourceCursor
                        .getColumnIndex("guid"));
                boolean exists = hasRecord(Resources.getResourcesUri(),
                        resSelection, new String[] {
                            guid
                        });
                if (!exists) {
                    ContentValues values = NoteDbHelper.getResourceValues(resourceCursor);
                    values.put("dirty", true);
                    values.put("active", true);
                    // Resources and notes are also marked cached when they are copied; note types
                    // and tags are not.
                    values.put("cached", true);
                    resolver.insert(Resources.getResourcesUri(), values);
                }
                resourceCursor.moveToNext();
            }
            resourceCursor.close();
        }

        String notesSelection = "guid" + "=?";
        String notesSql = "SELECT * FROM " + "notes" + " WHERE " + "active"
                + "=1 AND " + "dirty" + "=1";
        Cursor noteCursor = db.rawQuery(notesSql, null);
        if (noteCursor != null) {
            noteCursor.moveToFirst();
            while (!noteCursor.isAfterLast()) {
                String guid = noteCursor.getString(noteCursor.getColumnIndex("guid"));
                boolean exists = hasRecord(Notes.getNotesUri(), notesSelection, new String[] {
                        guid
                });
                if (!exists) {
                    ContentValues values = NoteDbHelper.getNoteValues(noteCursor);
                    values.put("dirty", true);
                    values.put("active", true);
                    values.put("cached", true);
                    resolver.insert(Notes.getNotesUri(), values);
                }
                noteCursor.moveToNext();
            }
            noteCursor.close();
        }

        String contentSql = "SELECT * FROM " + "tb_notescontents" + " WHERE "
                + "note_guid" + " IN (SELECT " + "guid" + " AS " + "guid"
                + " FROM " + "notes" + " WHERE " + "active" + "=1 AND "
                + "dirty" + "=1)";
        // Contents are matched by note_guid rather than guid. They are inserted with their flags
        // exactly as read from the old database.
        String contentSelection = "note_guid" + "=?";
        Cursor noteContentCursor = db.rawQuery(contentSql, null);
        if (noteContentCursor != null) {
            noteContentCursor.moveToFirst();
            while (!noteContentCursor.isAfterLast()) {
                String guid = noteContentCursor.getString(noteContentCursor
                        .getColumnIndex("note_guid"));
                boolean exists = hasRecord(NoteContents.getContentsUri(),
                        contentSelection, new String[] {
                            guid
                        });
                if (!exists) {
                    ContentValues values = NoteDbHelper.getNoteContentValues(noteContentCursor);
                    resolver.insert(NoteContents.getContentsUri(), values);
                }
                noteContentCursor.moveToNext();
            }
            noteContentCursor.close();
        }
    }

    /**
     * For each note row that is inactive or not dirty, deletes its file if it exists. Files are
     * grouped in a first-level directory named by the first three characters of the guid, so the
     * guid must be at least three characters long. When that directory holds a single entry, the
     * whole directory is removed; otherwise only the note path is deleted. For example, guid
     * "abc123" in a directory "abc" that contains nothing else removes "abc" itself.
     */
    private void removeInactiveNoteFiles(SQLiteDatabase db) {
        String notesSql = "SELECT " + "guid" + " FROM " + "notes" + " WHERE "
                + "active" + "=0 OR " + "dirty" + "=0";
        Cursor noteCursor = db.rawQuery(notesSql, null);
        if (noteCursor != null) {
            noteCursor.moveToFirst();
            while (!noteCursor.isAfterLast()) {
                String guid = noteCursor.getString(noteCursor.getColumnIndex("guid"));
                String notePath = StorageUtils.getNoteFilePath(guid);
                if (StorageUtils.fileExists(notePath)) {
                    String levelOne = guid.substring(0, 3);
                    String levelOnePath = StorageUtils.getUnloggedNotesDir()
                            + File.separator + levelOne;
                    File levelOneDir = new File(levelOnePath);
                    if (levelOneDir.list().length == 1) {
                        StorageUtils.deletePath(levelOnePath);
                    } else {
                        StorageUtils.deletePath(notePath);
                    }
                }
                noteCursor.moveToNext();
            }
            noteCursor.close();
        }
    }

    /**
     * For each inactive resource row, deletes the data file named from its hash inside its note's
     * path. The database rows themselves are left in place.
     */
    private void removeInactiveResourceFiles(SQLiteDatabase db) {
        // delete inactive resource files
        String resourceSql = "SELECT " + "note_guid" + "," + "hash" +
                " FROM " + "resources" + " WHERE " + "active" + "=0";
        Cursor resourceCursor = db.rawQuery(resourceSql, null);
        if (resourceCursor != null) {
            resourceCursor.moveToFirst();
            while (!resourceCursor.isAfterLast()) {
                String noteName = resourceCursor.getString(resourceCursor
                        .getColumnIndex("note_guid"));
                String hashFile = resourceCursor.getString(resourceCursor
                        .getColumnIndex("hash"));
                String filePath = StorageUtils.getNoteFilePath(noteName);
                String fileName = StorageUtils.toDataFileName(hashFile);
                String resPath = filePath + File.separator + fileName;
                if (StorageUtils.fileExists(resPath)) {
                    StorageUtils.deletePath(resPath);
                }
                resourceCursor.moveToNext();
            }
            resourceCursor.close();
        }
    }

    /**
     * For the user id stored in preferences, or "notunlogin" when none is set, removes three
     * groups of files. First the databases NoteDbFilter accepts, through deleteDatabase. Then the
     * entries BsfsDbFilter accepts in the same directory. Last the entries UserFileFilter accepts
     * under the storage root.
     */
    final void clearUserData() {
        String user = PreferenceStore.getInstance(this).getString("user_id", "notunlogin");
        String dirPath = StorageUtils.getDatabaseDirectory(this);
        File rcdDir = new File(dirPath);
        String[] names = rcdDir.list(new NoteDbFilter(this, user));
        if (names != null && names.length > 0) {
            for (String name : names) {
                // Context.deleteDatabase also removes the journal files Android keeps beside each
                // database.
                deleteDatabase(name);
            }
        }
        File bsfsDir = new File(dirPath);
        String[] bsfsNames = bsfsDir.list(new BsfsDbFilter(this, user));
        if (bsfsNames != null && bsfsNames.length > 0) {
            for (String name : bsfsNames) {
                StorageUtils.deletePath(new StringBuilder(dirPath).append(File.separator)
                        .append(name).toString());
            }
        }
        String basePath = StorageUtils.getRootDir();
        File baseDir = new File(basePath);
        String[] kurdNames = baseDir.list(new UserFileFilter(this, user));
        if (kurdNames != null && kurdNames.length > 0) {
            for (String name : kurdNames) {
                StorageUtils.deletePath(new StringBuilder(basePath).append(File.separator)
                        .append(name).toString());
            }
        }
    }

    /**
     * Returns true only when the query returns exactly one row. Zero rows, two or more rows, or a
     * null cursor all give false; for example, two rows with the same guid yield false.
     */
    private boolean hasRecord(Uri uri, String selection, String[] args) {
        boolean result = false;
        ContentResolver resolver = getContentResolver();
        Cursor cursor = resolver.query(uri, null, selection, args, null);
        if (cursor != null) {
            if (cursor.getCount() == 1) {
                result = cursor.moveToFirst();
            }
            cursor.close();
        }
        return result;
    }

}
