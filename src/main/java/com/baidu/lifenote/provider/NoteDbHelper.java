/*
 * Creates and migrates the local SQLite schema for notes, resources, tags, note types and note
 * contents, and turns cursor rows back into ContentValues. A fresh database gets every table at
 * the current schema in onCreate, while an older one is brought forward by onUpgrade through steps
 * run in ascending order, each in its own transaction. Each main table has a tb_ twin built from
 * the same shared column string but without the dirty, active and cached columns. The static
 * get*Values readers rely on those column names, and their WithFlags variants add the boolean flag
 * columns only the main tables have.
 */
package com.baidu.lifenote.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.NoteLog;

public class NoteDbHelper extends SQLiteOpenHelper {

    public static final String tag = NoteDbHelper.class.getSimpleName();
    /**
     * SQLiteOpenHelper compares this with the version stored in the file: on a new file it calls
     * onCreate, on a lower one onUpgrade, and on a higher one onDowngrade. Raising it needs a
     * matching oldVersion check in onUpgrade and the same columns in the create methods.
     */
    private static final int DATABASE_VERSION = 5;

    public NoteDbHelper(final Context context, final String dbName) {
        super(context, dbName, null, DATABASE_VERSION);
    }

    /**
     * Static, so it is shared across helper instances. Any upgrade step that runs sets it to true,
     * and nothing here sets it back to false.
     */
    public static boolean upgraded = false;

    @Override
    public void onCreate(final SQLiteDatabase db) {
        placeholderCreate(db);
        createNotesTable(db);
        createResourcesTable(db);
        createTagsTable(db);
        createNoteTypesTable(db);
        createNotesContentsTable(db);

        createTbNotesTable(db);
        createTbResourcesTable(db);
        createTbTagsTable(db);
        createTbNoteTypesTable(db);
    }

    @Override
    public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        if (Config.enabled) {
            NoteLog.debug(tag, "onDowngrade oldVersion: " + oldVersion + ", newVersion: " + newVersion);
        }
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        if (Config.enabled) {
            NoteLog.debug(tag, "onUpgrade oldVersion: " + oldVersion + ", newVersion: " + newVersion);
        }
        if (oldVersion < 2) {
            upgradeToV2(db);
            NoteDbHelper.upgraded = true;
        }
        if (oldVersion < 3) {
            upgradeToV3(db);
            NoteDbHelper.upgraded = true;
        }
        if (oldVersion < 4) {
            upgradeToV4(db);
            NoteDbHelper.upgraded = true;
        }
        if (oldVersion < 5) {
            upgradeToV5(db);
            NoteDbHelper.upgraded = true;
        }
    }

    /**
     * The cursor must already be on a row and must have every named column. getColumnIndex gives
     * -1 for a missing name, and reading that index fails. Numeric columns are read as long or
     * double and text as String. The dirty, active and cached flags are left out, so the result
     * also fits a tb_notes row.
     */
    public static ContentValues getNoteValues(Cursor accessor) {
        ContentValues v = new ContentValues();
        v.put("guid", accessor.getString(accessor.getColumnIndex("guid")));
        v.put("notebook_guid",
                accessor.getString(accessor.getColumnIndex("notebook_guid")));
        v.put("title", accessor.getString(accessor.getColumnIndex("title")));
        v.put("created",
                accessor.getLong(accessor.getColumnIndex("created")));
        v.put("updated",
                accessor.getLong(accessor.getColumnIndex("updated")));
        v.put("deleted",
                accessor.getLong(accessor.getColumnIndex("deleted")));
        v.put("hash",
                accessor.getString(accessor.getColumnIndex("hash")));
        v.put("created",
                accessor.getLong(accessor.getColumnIndex("created")));
        v.put("flags",
                accessor.getLong(accessor.getColumnIndex("flags")));
        v.put("style",
                accessor.getString(accessor.getColumnIndex("style")));

        v.put("templateName",
                accessor.getString(accessor.getColumnIndex("templateName")));
        v.put("template",
                accessor.getString(accessor.getColumnIndex("template")));

        v.put("labels",
                accessor.getString(accessor.getColumnIndex("labels")));
        v.put("fromApp",
                accessor.getString(accessor.getColumnIndex("fromApp")));

        v.put("weather",
                accessor.getString(accessor.getColumnIndex("weather")));

        v.put("address",
                accessor.getString(accessor.getColumnIndex("address")));
        v.put("street",
                accessor.getString(accessor.getColumnIndex("street")));
        v.put("district",
                accessor.getString(accessor.getColumnIndex("district")));
        v.put("city", accessor.getString(accessor.getColumnIndex("city")));
        v.put("province",
                accessor.getString(accessor.getColumnIndex("province")));
        v.put("country",
                accessor.getString(accessor.getColumnIndex("country")));
        v.put("latitude",
                accessor.getDouble(accessor.getColumnIndex("latitude")));
        v.put("longitude",
                accessor.getDouble(accessor.getColumnIndex("longitude")));
        v.put("altitude",
                accessor.getDouble(accessor.getColumnIndex("altitude")));

        v.put("svn", accessor.getLong(accessor.getColumnIndex("svn")));
        v.put("note_type_guid",
                accessor.getString(accessor.getColumnIndex("note_type_guid")));

        return v;
    }

    /**
     * Pass true only for a cursor over the notes table. tb_notes has no dirty, active or cached
     * columns, so their lookups would find no index.
     */
    public static ContentValues getNoteValuesWithFlags(Cursor accessor,
            boolean includeDirectFlags) {
        ContentValues v = getNoteValues(accessor);
        if (includeDirectFlags) {
            // SQLite keeps BOOLEAN as an integer, so any positive stored value becomes true and 0
            // or NULL (read as 0) becomes false.
            v.put("dirty",
                    accessor.getInt(accessor.getColumnIndex("dirty")) > 0);
            v.put("active",
                    accessor.getInt(accessor.getColumnIndex("active")) > 0);
            v.put("cached",
                    accessor.getInt(accessor.getColumnIndex("cached")) > 0);
        }
        return v;
    }

    /**
     * Mirrors resourcesSchema column for column, extendedParams included, so the cursor must come
     * from a schema at version 4 or later. Width, height, length and duration are read as int, and
     * timestamp, created and svn as long.
     */
    public static ContentValues getResourceValues(Cursor accessor) {
        ContentValues v = new ContentValues();
        v.put("guid",
                accessor.getString(accessor.getColumnIndex("guid")));
        v.put("note_guid",
                accessor.getString(accessor.getColumnIndex("note_guid")));
        v.put("filename",
                accessor.getString(accessor.getColumnIndex("filename")));
        v.put("timestamp",
                accessor.getLong(accessor.getColumnIndex("timestamp")));
        v.put("mime",
                accessor.getString(accessor.getColumnIndex("mime")));
        v.put("hash",
                accessor.getString(accessor.getColumnIndex("hash")));
        v.put("created",
                accessor.getLong(accessor.getColumnIndex("created")));
        // Stored as an integer, so the same rule applies: any positive value gives true.
        v.put("recognised",
                accessor.getInt(accessor.getColumnIndex("recognised")) > 0);

        v.put("width",
                accessor.getInt(accessor.getColumnIndex("width")));
        v.put("height",
                accessor.getInt(accessor.getColumnIndex("height")));
        v.put("length",
                accessor.getInt(accessor.getColumnIndex("length")));
        v.put("duration",
                accessor.getInt(accessor.getColumnIndex("duration")));

        v.put("address",
                accessor.getString(accessor.getColumnIndex("address")));
        v.put("street",
                accessor.getString(accessor.getColumnIndex("street")));
        v.put("district",
                accessor.getString(accessor.getColumnIndex("district")));
        v.put("city",
                accessor.getString(accessor.getColumnIndex("city")));
        v.put("province",
                accessor.getString(accessor.getColumnIndex("province")));
        v.put("country",
                accessor.getString(accessor.getColumnIndex("country")));

        v.put("latitude",
                accessor.getDouble(accessor.getColumnIndex("latitude")));
        v.put("longitude",
                accessor.getDouble(accessor.getColumnIndex("longitude")));
        v.put("altitude",
                accessor.getDouble(accessor.getColumnIndex("altitude")));

        v.put("svn", accessor.getLong(accessor.getColumnIndex("svn")));
        v.put("extendedParams",
                accessor.getString(accessor.getColumnIndex("extendedParams")));
        return v;
    }

    /**
     * As with notes, only the resources table carries the three flags, so includeDirectFlags must
     * be false for a tb_resources cursor.
     */
    public static ContentValues getResourceValuesWithFlags(Cursor accessor,
            boolean includeDirectFlags) {
        ContentValues v = getResourceValues(accessor);
        if (includeDirectFlags) {
            v.put("dirty",
                    accessor.getInt(accessor.getColumnIndex("dirty")) > 0);
            v.put("active",
                    accessor.getInt(accessor.getColumnIndex("active")) > 0);
            v.put("cached",
                    accessor.getInt(accessor.getColumnIndex("cached")) > 0);
        }
        return v;
    }

    public static ContentValues getTagValues(Cursor accessor) {
        ContentValues v = new ContentValues();
        v.put("guid", accessor.getString(accessor.getColumnIndex("guid")));
        v.put("note_guid",
                accessor.getString(accessor.getColumnIndex("note_guid")));
        v.put("identifier",
                accessor.getString(accessor.getColumnIndex("identifier")));
        v.put("created", accessor.getLong(accessor.getColumnIndex("created")));
        v.put("svn", accessor.getLong(accessor.getColumnIndex("svn")));
        return v;
    }

    /**
     * Tags have dirty and active but no cached column (see createTagsTable), so only those two are
     * read.
     */
    public static ContentValues getTagValuesWithFlags(Cursor accessor, boolean includeDirectFlags) {
        ContentValues v = getTagValues(accessor);

        if (includeDirectFlags) {
            v.put("dirty",
                    accessor.getInt(accessor.getColumnIndex("dirty")) > 0);
            v.put("active",
                    accessor.getInt(accessor.getColumnIndex("active")) > 0);
        }

        return v;
    }

    /**
     * Reads a tb_notescontents row, the note body keyed by note_guid.
     */
    public static ContentValues getNoteContentValues(Cursor accessor) {
        ContentValues values = new ContentValues();
        values.put("note_guid",
                accessor.getString(accessor.getColumnIndex("note_guid")));
        values.put("content",
                accessor.getString(accessor.getColumnIndex("content")));
        values.put("svn",
                accessor.getLong(accessor.getColumnIndex("svn")));
        return values;
    }

    /**
     * Has no WithFlags variant. It reads only the columns that note_types and tb_note_types share.
     */
    public static ContentValues getNoteTypeValues(Cursor accessor) {
        ContentValues v = new ContentValues();
        v.put("guid",
                accessor.getString(accessor.getColumnIndex("guid")));
        v.put("name",
                accessor.getString(accessor.getColumnIndex("name")));
        v.put("icon",
                accessor.getString(accessor.getColumnIndex("icon")));
        v.put("created",
                accessor.getLong(accessor.getColumnIndex("created")));
        v.put("svn", accessor.getLong(accessor.getColumnIndex("svn")));

        return v;
    }

    private static void placeholderCreate(SQLiteDatabase db) {
    }

    /**
     * The extra columns after notesSchema are the ones upgradeToV2, V3 and V5 add, so a new
     * database matches an upgraded one. notesSchema has no trailing comma, which is why ", " comes
     * before the appended columns.
     */
    private static void createNotesTable(SQLiteDatabase db) {
        String createCommand = "CREATE TABLE IF NOT EXISTS "
                + "notes" + " ("
                + notesSchema() + ", "
                + "dirty" + " BOOLEAN,"
                + "active" + " BOOLEAN,"
                + "cached" + " BOOLEAN, "
                + "templateName" + " TEXT,"
                + "template" + " TEXT, "
                + "labels" + " TEXT, "
                + "fromApp" + " TEXT, "
                + "note_type_guid" + " TEXT"
                + ");";
        db.execSQL(createCommand);
    }

    /**
     * The same note columns as notes minus the three flags. Readers must call
     * getNoteValuesWithFlags with false on this table.
     */
    private static void createTbNotesTable(SQLiteDatabase db) {
        String createCommand = "CREATE TABLE IF NOT EXISTS "
                + "tb_notes" + " ("
                + notesSchema() + ", "
                + "templateName" + " TEXT,"
                + "template" + " TEXT, "
                + "labels" + " TEXT, "
                + "fromApp" + " TEXT, "
                + "note_type_guid" + " TEXT"
                + ");";
        db.execSQL(createCommand);
    }

    /**
     * note_guid is the primary key, so each note has at most one content row, and a second insert
     * for the same note is rejected as a conflict.
     */
    private static void createNotesContentsTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder()
                .append("CREATE TABLE IF NOT EXISTS ")
                .append("tb_notescontents")
                .append(" (")
                .append("note_guid")
                .append(" TEXT PRIMARY KEY, ")
                .append("content")
                .append(" TEXT, ")
                .append("svn")
                .append(" INTEGER NOT NULL DEFAULT 0 ")
                .append(");");

        db.execSQL(sb.toString());
    }

    /**
     * extendedParams is already part of resourcesSchema, so this table starts at the version 4
     * shape.
     */
    private static void createResourcesTable(SQLiteDatabase db) {
        String createCommand = "CREATE TABLE IF NOT EXISTS "
                + "resources" + " ("
                + resourcesSchema() + ", "
                + "dirty" + " BOOLEAN,"
                + "active" + " BOOLEAN,"
                + "cached" + " BOOLEAN);";
        db.execSQL(createCommand);
    }

    /**
     * Holds no flag columns, so only the shared resourcesSchema columns exist here.
     */
    private static void createTbResourcesTable(SQLiteDatabase db) {
        String createCommand = "CREATE TABLE IF NOT EXISTS "
                + "tb_resources" + " ("
                + resourcesSchema() + ");";
        db.execSQL(createCommand);
    }

    /**
     * Adds only dirty and active, which is what getTagValuesWithFlags reads.
     */
    private static void createTagsTable(SQLiteDatabase db) {
        String createCommand = "CREATE TABLE IF NOT EXISTS "
                + "tags" + " ("
                + tagsSchema() + ", "
                + "dirty" + " BOOLEAN,"
                + "active" + " BOOLEAN );";
        db.execSQL(createCommand);
    }

    /**
     * Contains only the columns from tagsSchema.
     */
    private static void createTbTagsTable(SQLiteDatabase db) {
        String createCommand = "CREATE TABLE IF NOT EXISTS "
                + "tb_tags" + " ("
                + tagsSchema() + ");";
        db.execSQL(createCommand);
    }

    /**
     * Called from onCreate and again from upgradeToV5. IF NOT EXISTS makes the second call
     * harmless when the table is already there.
     */
    private static void createNoteTypesTable(SQLiteDatabase db) {
        String createCommand = "CREATE TABLE IF NOT EXISTS "
                + "note_types" + " ("
                + noteTypesSchema() + ", "
                + "dirty" + " BOOLEAN,"
                + "active" + " BOOLEAN );";
        db.execSQL(createCommand);
    }

    /**
     * The tb_ twin of note_types, without flag columns, and also created by upgradeToV5.
     */
    private static void createTbNoteTypesTable(SQLiteDatabase db) {
        String createCommand = "CREATE TABLE IF NOT EXISTS "
                + "tb_note_types" + " ("
                + noteTypesSchema() + ");";
        db.execSQL(createCommand);
    }

    /**
     * Returns a column list fragment meant to be placed inside the parentheses of a CREATE TABLE.
     * It ends without a comma, so each caller adds ", " before further columns or closes the list
     * directly.
     */
    private static String notesSchema() {
        return "guid" + "  TEXT PRIMARY KEY"
                + "," + "notebook_guid" + " TEXT"
                + "," + "title" + " TEXT"
                + "," + "created" + " INTEGER NOT NULL DEFAULT 0"
                + "," + "updated" + " INTEGER NOT NULL DEFAULT 0"
                + "," + "deleted" + " INTEGER NOT NULL DEFAULT 0"
                + "," + "flags" + " INTEGER NOT NULL DEFAULT 0"
                + "," + "hash" + " TEXT"
                + "," + "style" + " TEXT"
                + "," + "weather" + " TEXT"
                + "," + "address" + " TEXT"
                + "," + "street" + " TEXT"
                + "," + "district" + " TEXT"
                + "," + "city" + " TEXT"
                + "," + "province" + " TEXT"
                + "," + "country" + " TEXT"
                + "," + "latitude" + " REAL"
                + "," + "longitude" + " REAL"
                + "," + "altitude" + " REAL"
                + "," + "svn" + " INTEGER NOT NULL DEFAULT 0 ";
    }

    /**
     * Unlike the other schema strings it already ends with extendedParams, the column upgradeToV4
     * adds. That is why the create methods append nothing extra for it.
     */
    private static String resourcesSchema() {
        return "guid" + "  TEXT PRIMARY KEY"
                + "," + "note_guid" + " TEXT"
                + "," + "filename" + " TEXT"
                + "," + "timestamp" + " INTEGER NOT NULL DEFAULT 0"
                + "," + "mime" + " TEXT"
                + "," + "hash" + " TEXT"
                + "," + "created" + " INTEGER NOT NULL DEFAULT 0"
                + "," + "recognised" + " BOOLEAN"
                + "," + "duration" + " INTEGER NOT NULL DEFAULT 0"
                + "," + "width" + " INTEGER NOT NULL DEFAULT 0"
                + "," + "height" + " INTEGER NOT NULL DEFAULT 0"
                + "," + "length" + " INTEGER NOT NULL DEFAULT 0"
                + "," + "address" + " TEXT"
                + "," + "street" + " TEXT"
                + "," + "district" + " TEXT"
                + "," + "city" + " TEXT"
                + "," + "province" + " TEXT"
                + "," + "country" + " TEXT"
                + "," + "latitude" + " REAL"
                + "," + "longitude" + " REAL"
                + "," + "altitude" + " REAL"
                + "," + "svn" + " INTEGER NOT NULL DEFAULT 0, "
                + "extendedParams" + " TEXT ";
    }

    /**
     * identifier is NOT NULL, so inserting a tag row without it fails in both tags and tb_tags.
     */
    private static String tagsSchema() {
        return "guid" + "  TEXT PRIMARY KEY"
                + "," + "note_guid" + " TEXT"
                + "," + "identifier" + " TEXT NOT NULL"
                + "," + "created" + " INTEGER NOT NULL DEFAULT 0"
                + "," + "svn" + " INTEGER NOT NULL DEFAULT 0 ";
    }

    private static String noteTypesSchema() {
        return "guid" + " TEXT PRIMARY KEY"
                + "," + "name" + " TEXT"
                + "," + "icon" + " TEXT"
                + "," + "created" + " INTEGER NOT NULL DEFAULT 0"
                + "," + "svn" + " INTEGER NOT NULL DEFAULT 0 ";
    }

    /**
     * The two create calls come first. Both use IF NOT EXISTS, so they run harmlessly even if the
     * tables are already there. SQLite's ADD COLUMN fails if note_type_guid already exists, and
     * that failure aborts the whole step.
     */
    private static void upgradeToV5(SQLiteDatabase database) {
        database.beginTransaction();
        try {
            createNoteTypesTable(database);
            createTbNoteTypesTable(database);
            database.execSQL("ALTER TABLE "
                    + "notes" + " ADD COLUMN "
                    + "note_type_guid" + " TEXT");
            database.execSQL("ALTER TABLE "
                    + "tb_notes" + " ADD COLUMN "
                    + "note_type_guid" + " TEXT");
            database.setTransactionSuccessful();
        } catch (Throwable ex) {
            ex.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Adds extendedParams to both resource tables in one transaction. If the second ALTER fails,
     * the first is rolled back with it.
     */
    private static void upgradeToV4(SQLiteDatabase database) {
        database.beginTransaction();
        try {
            database.execSQL("ALTER TABLE "
                    + "resources" + " ADD COLUMN "
                    + "extendedParams"
                    + " TEXT");

            database.execSQL("ALTER TABLE "
                    + "tb_resources" + " ADD COLUMN "
                    + "extendedParams"
                    + " TEXT");

            database.setTransactionSuccessful();
        } catch (Throwable ex) {
            ex.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Adds labels and fromApp to notes and tb_notes. All four ALTERs commit together or not at
     * all.
     */
    private static void upgradeToV3(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            db.execSQL("ALTER TABLE "
                    + "notes" + " ADD COLUMN "
                    + "labels" + " TEXT");

            db.execSQL("ALTER TABLE "
                    + "notes" + " ADD COLUMN "
                    + "fromApp" + " TEXT");

            db.execSQL("ALTER TABLE "
                    + "tb_notes" + " ADD COLUMN "
                    + "labels" + " TEXT");

            db.execSQL("ALTER TABLE "
                    + "tb_notes" + " ADD COLUMN "
                    + "fromApp" + " TEXT");

            db.setTransactionSuccessful();
        } catch (Throwable ex) {
            ex.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The first migration step. It adds templateName and template to both note tables, and any
     * error rolls back all four columns.
     */
    private static void upgradeToV2(SQLiteDatabase db) {
        db.beginTransaction();
        try {

            db.execSQL("ALTER TABLE "
                    + "notes" + " ADD COLUMN "
                    + "templateName" + " TEXT");

            db.execSQL("ALTER TABLE "
                    + "notes" + " ADD COLUMN "
                    + "template" + " TEXT");

            db.execSQL("ALTER TABLE "
                    + "tb_notes" + " ADD COLUMN "
                    + "templateName" + " TEXT");

            db.execSQL("ALTER TABLE "
                    + "tb_notes" + " ADD COLUMN "
                    + "template" + " TEXT");

            db.setTransactionSuccessful();
        } catch (Throwable ex) {
            ex.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }
}
