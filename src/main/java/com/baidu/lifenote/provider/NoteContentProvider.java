/*
 * Exposes a SQLite store of users, notes, note resources, tags, note types and several tb_* tables
 * as an Android content provider, together with resource data files on disk and note content
 * served as a stream. A static UriMatcher turns each URI path into an integer code. The query,
 * insert, update and delete methods switch on that code to pick a table and, for item paths, a
 * guid filter, merge it with the caller's selection through concatWhere and concatArgs, and notify
 * observers of the URI when rows change. Every database call goes through databaseHelper, which
 * creatDatabase builds during onCreate. openFile maps resource URIs to data files, and
 * openAssetFile streams a note's content column through a pipe or a MemoryFile.
 */
package com.baidu.lifenote.provider;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.MemoryFile;
import android.os.ParcelFileDescriptor;

import com.baidu.lifenote.common.AppInfoUtil;
import com.baidu.lifenote.common.FileUtil;
import com.baidu.lifenote.common.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;

public class NoteContentProvider extends ContentProvider {

	public final static String TAG = NoteContentProvider.class
			.getSimpleName();

	public static boolean enabled = true;

	/**
	 * When true, creatDatabase builds the helper on a DatabaseContextWrapper instead of the plain
	 * context, so it must be set before onCreate, or creatDatabase must be called again after
	 * changing it.
	 */
	public static boolean encrypted = false;

	/**
	 * Replaces the shared static matcher, so every provider instance resolves URIs against the new
	 * authority from then on. Collection paths get codes ending in 000, and their item and
	 * sub-paths get nearby codes. The * wildcard matches one non-empty segment, and # matches
	 * digits only.
	 */
	public static void setAuthority(String authority) {
		NoteContentProvider.authority = authority;

		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(NoteContentProvider.authority,
				"database_upgrade", 800000);
		uriMatcher.addURI(NoteContentProvider.authority,
				"users", 5000);
		uriMatcher.addURI(NoteContentProvider.authority,
				"users/#", 5001);

		uriMatcher.addURI(NoteContentProvider.authority,
				"notes", 1000);
		uriMatcher.addURI(NoteContentProvider.authority,
				"notes/*", 1001);
		uriMatcher.addURI(NoteContentProvider.authority,
				"notes/*/resources", 1003);
		uriMatcher.addURI(NoteContentProvider.authority,
				"notes/*/resources/*",
				1004);
		uriMatcher.addURI(NoteContentProvider.authority,
				"notes/*/tags", 1002);
		uriMatcher.addURI(NoteContentProvider.authority,
				"notes/*/content/ntml",
				1005);

		uriMatcher.addURI(NoteContentProvider.authority,
				"tb_notescontents", 21000);

		uriMatcher.addURI(NoteContentProvider.authority,
				"resources", 2000);
		uriMatcher.addURI(NoteContentProvider.authority,
				"resources/*", 2001);
		uriMatcher.addURI(NoteContentProvider.authority,
				"resources/*/data",
				2002);

		uriMatcher.addURI(NoteContentProvider.authority, "tags",
				3000);
		uriMatcher.addURI(NoteContentProvider.authority,
				"tags/*", 3001);
		uriMatcher.addURI(NoteContentProvider.authority,
				"tags/*/notes", 3002);

		uriMatcher.addURI(NoteContentProvider.authority,
				"note_types", 6000);
		uriMatcher.addURI(NoteContentProvider.authority,
				"note_types/*", 6001);

		uriMatcher.addURI(NoteContentProvider.authority,
				"tb_notes", 11000);
		uriMatcher.addURI(NoteContentProvider.authority,
				"tb_resources", 12000);
		uriMatcher.addURI(NoteContentProvider.authority,
				"tb_tags", 13000);
		uriMatcher.addURI(NoteContentProvider.authority,
				"tb_note_types", 16000);
	}

	/**
	 * For guid "g1", appends "g1/content/ntml" to the notes base URI. openAssetFile answers that
	 * shape, code 1005, with the note's content.
	 */
	public static Uri getNoteContentUri(String noteGuid) {
		String relativePath = noteGuid + "/content/ntml";
		return Uri.withAppendedPath(Notes.getNotesUri(), relativePath);
	}

	public static String authority;

	static {
		// The authority NoteProvider is registered under in the manifest. It is set when this class
		// loads, because LifeNoteUris builds its base URI from it once, and the URIs are needed
		// before a provider instance exists.
		setAuthority("com.baidu.lifenote.provider");
	}

	protected static UriMatcher uriMatcher;
	protected SQLiteOpenHelper databaseHelper;

	protected String getDatabaseName() {
		return "lifenote.db";
	}
	
	/**
	 * Closes any previous helper first, so calling this again reopens the database under the
	 * current encrypted setting and database name.
	 */
	protected void creatDatabase() {
		
		if (databaseHelper != null) {
			databaseHelper.close();
		}
		if (encrypted) {
			databaseHelper = new NoteDbHelper(new DatabaseContextWrapper(getContext()), getDatabaseName());
		} else {
			databaseHelper = new NoteDbHelper(getContext(), getDatabaseName());
		}
	}

	@Override
	public boolean onCreate() {
		creatDatabase();
		return true;
	}

	/**
	 * The guid is inlined as an escaped SQL literal, so callers pass no extra argument for it. For
	 * example, "a'b" becomes note_guid='a''b'.
	 */
	protected String getNoteTagsQuery(String noteGuid) {
		return "note_guid=" + DatabaseUtils.sqlEscapeString(noteGuid);
	}

	/**
	 * For tagName "work", this gives guid IN (SELECT note_guid AS guid FROM tags WHERE
	 * identifier='work'), which selects the notes carrying that tag.
	 */
	protected String getTagNotesQuery(String tagName) {
		String subFormat = "SELECT note_guid AS guid FROM tags WHERE identifier=%s";
		String format = "guid IN (" + subFormat + ")";
		return String.format(format, DatabaseUtils.sqlEscapeString(tagName));
	}

	/**
	 * Item paths put a "column=?" clause first and its URI segment first in the argument array.
	 * concatWhere and concatArgs then keep the caller's clause and arguments after it, so the
	 * placeholders line up. The return value is the row count from SQLiteDatabase.delete.
	 */
	@Override
	public int delete(Uri uri, String selection,
			String[] selectionArgs) {

		String where = null;
		String whereArg = null;
		String table = null;
		SQLiteDatabase sqLiteDatabase = databaseHelper.getReadableDatabase();
		switch (uriMatcher.match(uri)) {

		case 5000: {
			where = null;
			whereArg = null;
			table = "users";
			break;
		}
		case 5001: {
			where = new StringBuilder("guid").append("=?")
					.toString();
			// Segment 0 is the collection name and segment 1 is the value matched by # or * in the
			// pattern.
			whereArg = uri.getPathSegments().get(1);
			table = "users";
			break;
		}
		case 1000: {
			where = null;
			whereArg = null;
			table = "notes";
			break;
		}
		case 1001: {
			where = new StringBuilder("guid").append("=?")
					.toString();
			whereArg = uri.getPathSegments().get(1);
			table = "notes";
			break;
		}
		case 1002: {
			where = getNoteTagsQuery(uri.getPathSegments().get(1));
			// No bound argument is needed here because getNoteTagsQuery already embeds the escaped
			// guid.
			whereArg = null;
			table = "tags";
			break;
		}
		case 1003: {
			where = new StringBuilder("note_guid").append(
					"=?").toString();
			whereArg = uri.getPathSegments().get(1);
			// The note's files are removed from disk before the resource rows are deleted, and
			// whether or not any row matches. Only a guid that passes isPathComponent is used to
			// build the directory path. Each delete result is ignored.
			if (isPathComponent(whereArg)) {
				String noteDir = FileUtil.getNoteDir(whereArg);
				File f = new File(noteDir);
				// Only files accepted by DatFileFilter are deleted. listFiles returns null when
				// the directory is missing or unreadable, and the loop then does nothing.
				DatFileFilter fileFilter = new DatFileFilter(this);
				File[] files = f.listFiles(fileFilter);
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						File tempFile = files[i];
						tempFile.delete();
					}
				}
			}
			table = "resources";
			break;
		}
		case 2000: {
			where = null;
			whereArg = null;
			table = "resources";
			break;
		}

		case 2001: {
			where = new StringBuilder("guid").append("=?")
					.toString();
			whereArg = uri.getPathSegments().get(1);
			table = "resources";
			break;
		}
		case 3000: {
			where = null;
			whereArg = null;
			table = "tags";
			break;
		}

		case 3001: {
			where = new StringBuilder("guid").append("=?")
					.toString();
			whereArg = uri.getPathSegments().get(1);
			table = "tags";
			break;
		}

		case 6000: {
			where = null;
			whereArg = null;
			table = "note_types";
			break;
		}

		case 6001: {
			where = new StringBuilder("guid").append("=?")
					.toString();
			whereArg = uri.getPathSegments().get(1);
			table = "note_types";
			break;
		}

		case 21000: {
			where = null;
			whereArg = null;
			table = "tb_notescontents";
			break;
		}

		case 11000: {
			where = null;
			whereArg = null;
			table = "tb_notes";
			break;
		}
		case 12000: {
			where = null;
			whereArg = null;
			table = "tb_resources";
			break;
		}
		case 13000: {
			where = null;
			whereArg = null;
			table = "tb_tags";
			break;
		}
		case 16000: {
			where = null;
			whereArg = null;
			table = "tb_note_types";
			break;
		}
		default: {
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		}

		where = concatWhere(where, selection);
		String[] whereArgs = concatArgs(whereArg, selectionArgs);
		int result = sqLiteDatabase.delete(table, where, whereArgs);
		if (result > 0) {
			// Observers are notified only when at least one row went away, and only for the URI
			// that was passed in.
			notifyUriChanged(uri);
		}
		return result;
	}

	/**
	 * The caller's clause is wrapped in parentheses so an OR inside it cannot escape the URI's own
	 * filter. For example, ("guid=?", "a=1 OR b=2") gives guid=? AND (a=1 OR b=2). If the first
	 * part is null, the second is returned unchanged, and that may be null too.
	 */
	protected String concatWhere(String a, String b) {
		String result = b;
		if (a != null) {
			if (b == null) {
				result = a;
			} else {
				result = a + " AND (" + b + ")";
			}
		}
		return result;
	}

	/**
	 * For a="g1" and b={"x","y"} the result is {"g1","x","y"}. With b null it is {"g1"}, and with
	 * a null the caller's array is returned as is.
	 */
	protected String[] concatArgs(String a, String[] b) {
		String[] result = b;
		if (a != null) {
			if (b == null) {
				result = new String[] { a };
			} else {
				result = new String[b.length + 1];
				result[0] = a;
				System.arraycopy(b, 0, result, 1, b.length);
			}
		}
		return result;
	}

	/**
	 * Only matched codes get a MIME type. The upgrade path, note content (1005) and resource data
	 * (2002) fall through to the exception like unknown URIs.
	 */
	@Override
	public String getType(Uri uri) {
		String result = null;
		switch (uriMatcher.match(uri)) {
		case 6000: {
			result = "vnd.android.cursor.dir/note_type";
			break;
		}

		case 6001: {
			result = "vnd.android.cursor.item/note_type";
			break;
		}

		case 5000: {
			result = "vnd.android.cursor.dir/user";
			break;
		}
		case 5001: {
			result = "vnd.android.cursor.item/user";
			break;
		}
		case 1000: {
			result = "vnd.android.cursor.dir/note";
			break;
		}
		case 1001: {
			result = "vnd.android.cursor.item/note";
			break;
		}
		case 1002: {
			result = "vnd.android.cursor.dir/tag";
			break;
		}

		case 1003: {
			result = "vnd.android.cursor.dir/resource";
			break;
		}

		case 1004: {
			result = "vnd.android.cursor.item/resource";
			break;
		}
		case 2000: {
			result = "vnd.android.cursor.dir/resource";
			break;
		}

		case 2001: {
			result = "vnd.android.cursor.item/resource";
			break;
		}
		case 3000: {
			result = "vnd.android.cursor.dir/tag";
			break;
		}

		case 3001: {
			result = "vnd.android.cursor.item/tag";
			break;
		}

		case 3002: {
			result = "vnd.android.cursor.dir/note";
			break;
		}

		case 21000: {
			result = "vnd.android.cursor.dir/content";
			break;
		}

		case 11000: {
			result = "vnd.android.cursor.dir/notes_data";
			break;
		}
		case 12000: {
			result = "vnd.android.cursor.dir/resource_state";
			break;
		}
		case 13000: {
			result = "vnd.android.cursor.dir/tag_state";
			break;
		}
		case 16000: {
			result = "vnd.android.cursor.dir/note_type_state";
			break;
		}
		default: {
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		}
		return result;
	}

	/**
	 * Every row goes through insert, and all of them share one transaction, so the rows are
	 * committed together. Each successful row still sends its own change notification through
	 * insertRow.
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {

		int result = 0;
		if (values != null && values.length > 0) {
			int inserted = 0;
			SQLiteDatabase sqLiteDatabase = databaseHelper
					.getWritableDatabase();
			try {
				sqLiteDatabase.beginTransaction();
				for (int i = 0; i < values.length; i++) {

					// SQLiteDatabase.insert catches its own SQLException and returns -1, so a
					// rejected row only leaves the counter unchanged and the loop goes on.
					if (insert(uri, values[i]) != null) {
						inserted++;
					}
				}
				sqLiteDatabase.setTransactionSuccessful();
			} catch (SQLException e) {
				// A SQLException that escapes reaches endTransaction without
				// setTransactionSuccessful, so every row of the batch is rolled back and 0 is
				// returned.
				return result;
			} finally {
				sqLiteDatabase.endTransaction();
			}
			result = inserted;
		}

		return result;
	}

	/**
	 * Only collection URIs accept inserts. Item and sub-paths throw IllegalArgumentException like
	 * unknown ones.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = null;
		switch (uriMatcher.match(uri)) {
		case 5000: {
			table = "users";
			break;
		}
		case 1000: {
			table = "notes";
			break;
		}
		case 2000: {
			table = "resources";
			break;
		}
		case 3000: {
			table = "tags";
			break;
		}
		case 6000: {
			table = "note_types";
			break;
		}

		case 21000: {
			table = "tb_notescontents";
			break;
		}

		case 11000: {
			table = "tb_notes";
			break;
		}
		case 12000: {
			table = "tb_resources";
			break;
		}
		case 13000: {
			table = "tb_tags";
			break;
		}
		case 16000: {
			table = "tb_note_types";
			break;
		}
		default: {
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		}
		SQLiteDatabase sqLiteDatabase = databaseHelper.getWritableDatabase();
		return insertRow(sqLiteDatabase, uri, table, values, true);
	}

	private Uri insertRow(SQLiteDatabase db, Uri uri,
			String table, ContentValues values,
			boolean notifyChange) {
		Uri result = null;

		// The returned URI is built from the caller's guid value, not from the row id, so for
		// notes and guid "g1" the result is the notes URI plus "/g1".
		String guid = values.getAsString("guid");
		long id = db.insert(table, null, values);
		// SQLiteDatabase.insert returns -1 on failure, and then no URI is built and no
		// notification is sent.
		if (id > 0) {
			result = Uri.parse(uri + File.separator + guid);
		}
		if (notifyChange && result != null) {
			notifyUriChanged(uri);
		}
		return result;
	}

	private void notifyUriChanged(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}

	/**
	 * Item paths narrow the query through appendWhere with an escaped literal, which
	 * SQLiteQueryBuilder combines with the caller's selection. URI parameters limit, offset and
	 * groupby add paging and grouping. Paths with nothing to return give null instead of a cursor.
	 */
	@SuppressLint("NewApi")
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder tables = new SQLiteQueryBuilder();
		SQLiteDatabase sqLiteDatabase = databaseHelper.getReadableDatabase();
		String limit = uri.getQueryParameter("limit");
		String offset = uri.getQueryParameter("offset");
		String groupLimit = uri.getQueryParameter("groupby");
		switch (uriMatcher.match(uri)) {
		case 5000: {
			tables.setTables("users");
			break;
		}
		case 5001: {
			tables.appendWhere("guid="
					+ DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1)));
			tables.setTables("users");
			break;
		}
		case 1000: {
			tables.setTables("notes");
			break;
		}
		case 1001: {
			tables.appendWhere("guid="
					+ DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1)));
			tables.setTables("notes");
			break;
		}
		case 1002: {
			String where = getNoteTagsQuery(uri.getPathSegments().get(1));
			tables.appendWhere(where);
			tables.setTables("tags");
			break;
		}
		case 1003: {
			tables.appendWhere("note_guid="
					+ DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1)));
			tables.setTables("resources");
			break;
		}
		case 1004: {
			// Resource data is reached through openFile, so this path yields no cursor.
			return null;
		}
		case 2000: {
			tables.setTables("resources");
			break;
		}
		case 2001: {
			tables.appendWhere("guid="
					+ DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1)));
			tables.setTables("resources");
			break;
		}
		case 3000: {
			tables.setTables("tags");
			break;
		}

		case 3001: {
			tables.appendWhere("guid="
					+ DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1)));
			tables.setTables("tags");
			break;
		}

		case 3002: {
			tables.appendWhere(getTagNotesQuery(uri.getPathSegments().get(1)));
			tables.setTables("notes");
			break;
		}
		case 6000: {
			tables.setTables("note_types");
			break;
		}
		case 6001: {
			tables.appendWhere("guid="
					+ DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1)));
			tables.setTables("note_types");
			break;
		}

		case 21000: {
			tables.setTables("tb_notescontents");
			break;
		}

		case 11000: {
			tables.setTables("tb_notes");
			break;
		}
		case 12000: {
			tables.setTables("tb_resources");
			break;
		}
		case 13000: {
			tables.setTables("tb_tags");
			break;
		}
		case 16000: {
			tables.setTables("tb_note_types");
			break;
		}

		// The upgrade path is only matched here and returns null, so a query on it has no effect
		// beyond opening the database through getReadableDatabase.
		case 800000: {
			return null;
		}
		default: {
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		}

		String sql = "";

		// Both overloads only build SQL text. The arguments are bound once, by rawQuery below, so
		// the ? placeholders in selection are filled there in either branch.
		if (AppInfoUtil.isHoneycombOrLater()) {
			sql = tables.buildQuery(projection, selection, groupLimit, null,
					sortOrder, limit);
		} else {
			sql = tables.buildQuery(projection, selection, selectionArgs,
					groupLimit, null, sortOrder, limit);
		}

		// The offset is added after buildQuery has placed any LIMIT clause, and it is quoted with
		// sqlEscapeString rather than appended raw.
		if (StringUtils.isBlank(offset) == false) {
			sql = sql + " OFFSET " + DatabaseUtils.sqlEscapeString(offset);
		}

		return sqLiteDatabase.rawQuery(sql, selectionArgs);
	}

	/**
	 * The table and filter are chosen just as in delete, and 3002 additionally updates the notes
	 * carrying a tag through an inlined subquery.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {

		int result = 0;
		String where = null;
		String whereArg = null;
		String table = null;
		SQLiteDatabase sqLiteDatabase = databaseHelper.getReadableDatabase();
		switch (uriMatcher.match(uri)) {
		case 5000: {
			where = null;
			whereArg = null;
			table = "users";
			break;
		}
		case 5001: {
			where = new StringBuilder("guid").append("=?")
					.toString();
			whereArg = uri.getPathSegments().get(1);
			table = "users";
			break;
		}
		case 1000: {
			where = null;
			whereArg = null;
			table = "notes";
			break;
		}
		case 1001: {
			where = new StringBuilder("guid").append("=?")
					.toString();
			whereArg = uri.getPathSegments().get(1);
			table = "notes";
			break;
		}
		case 1002: {
			where = getNoteTagsQuery(uri.getPathSegments().get(1));
			whereArg = null;
			table = "tags";
			break;
		}
		case 1003: {
			where = new StringBuilder("note_guid").append(
					"=?").toString();
			whereArg = uri.getPathSegments().get(1);
			table = "resources";
			break;
		}
		case 2000: {
			where = null;
			whereArg = null;
			table = "resources";
			break;
		}

		case 2001: {
			where = new StringBuilder("guid").append("=?")
					.toString();
			whereArg = uri.getPathSegments().get(1);
			table = "resources";
			break;
		}
		case 3000: {
			where = null;
			whereArg = null;
			table = "tags";
			break;
		}

		case 3001: {
			where = new StringBuilder("guid").append("=?")
					.toString();
			whereArg = uri.getPathSegments().get(1);
			table = "tags";
			break;
		}

		case 3002: {
			where = getTagNotesQuery(uri.getPathSegments().get(1));
			whereArg = null;
			table = "notes";
			break;
		}

		case 6000: {
			where = null;
			whereArg = null;
			table = "note_types";
			break;
		}

		case 6001: {
			where = new StringBuilder("guid").append("=?")
					.toString();
			whereArg = uri.getPathSegments().get(1);
			table = "note_types";
			break;
		}

		case 21000: {
			where = null;
			whereArg = null;
			table = "tb_notescontents";
			break;
		}

		case 11000: {
			where = null;
			whereArg = null;
			table = "tb_notes";
			break;
		}
		case 12000: {
			where = null;
			whereArg = null;
			table = "tb_resources";
			break;
		}
		case 13000: {
			where = null;
			whereArg = null;
			table = "tb_tags";
			break;
		}
		case 16000: {
			where = null;
			whereArg = null;
			table = "tb_note_types";
			break;
		}
		default: {
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		}

		where = concatWhere(where, selection);
		String[] whereArgs = concatArgs(whereArg, selectionArgs);
		try {
			// A SQLException is printed and leaves the result at 0, so the caller sees no rows
			// changed and no notification is sent.
			result = sqLiteDatabase.update(table, values, where, whereArgs);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (result > 0) {
			notifyUriChanged(uri);
		}
		return result;
	}

	/**
	 * Resolves a resource guid to the notes/<note_guid>/resources/<hash> form by reading both
	 * columns through this provider's own query. It returns null when the guid is unknown, either
	 * column is null or the query throws.
	 */
	protected Uri getResourceUri(String resourceGuid) {
		Uri resourceUri = null;
		String noteGuid = null;
		String hash = null;
		if (resourceGuid != null) {
			String selection = "guid=" + DatabaseUtils.sqlEscapeString(resourceGuid);
			String[] selectionArgs = null;
			Cursor cursor = null;
			try {
				cursor = query(
						Resources.getResourcesUri(), new String[] { "note_guid",
								"hash" }, selection,
						selectionArgs, null);
				// Only the first matching row is read. The cursor is closed in finally even when
				// the early return in catch is taken.
				if (cursor != null && cursor.moveToFirst()
						&& cursor.getCount() > 0) {
					noteGuid = cursor.getString(cursor.getColumnIndex("note_guid"));
					hash = cursor
							.getString(cursor.getColumnIndex("hash"));
				}
			} catch (Exception e) {
				return null;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			if (noteGuid == null || hash == null) {
				return null;
			}
			String relativePath = noteGuid + "/resources/" + hash;
			resourceUri = Uri.withAppendedPath(Notes.getNotesUri(),
					relativePath);
		}
		return resourceUri;
	}

	public static Uri getResourceUri(String noteGuid, String hash) {
		String relativePath = noteGuid + "/resources/" + hash;
		return Uri.withAppendedPath(Notes.getNotesUri(), relativePath);
	}

	/**
	 * Only modes "r" and "w" open anything. Any other mode, or a URI that gives no path, ends in
	 * FileNotFoundException.
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)
			throws FileNotFoundException {

		String path = null;
		ParcelFileDescriptor parcelFileDescriptor = null;

		switch (uriMatcher.match(uri)) {
		case 1004: {
			String noteGuid = uri.getPathSegments().get(1);
			String rid = uri.getPathSegments().get(3);
			// Both segments must pass isPathComponent before they are joined into a data file
			// path. Otherwise path stays null and the method throws.
			if (isPathComponent(noteGuid) && isPathComponent(rid)) {
				path = FileUtil.getDataFilePath(noteGuid, rid);
			}
			break;
		}

		// Resource-data URIs are first rewritten into the note and hash form by getResourceUri,
		// and segments 1 and 3 of that form are then read as note guid and hash.
		case 2002: {
			String resourceGuid = uri.getPathSegments().get(1);
			uri = getResourceUri(resourceGuid);
			if (uri != null) {
				String noteGuid = uri.getPathSegments().get(1);
				String hash = uri.getPathSegments().get(3);
				if (isPathComponent(noteGuid) && isPathComponent(hash)) {
					path = FileUtil.getDataFilePath(noteGuid, hash);
				}
			}
		}

		// The 2002 case has no break of its own and ends here, where default only breaks.
		default: {
			break;
		}

		}
		if (path != null) {
			if ("r".equals(mode)) {
				File file = new File(path);
				if (file.exists()) {
					parcelFileDescriptor = ParcelFileDescriptor.open(file,
							ParcelFileDescriptor.MODE_READ_ONLY);
				} else {
					throw new FileNotFoundException("File:" + file);
				}
			} else if ("w".equals(mode)) {
				File file = new File(path);
				// A failure to create the file is only printed. ParcelFileDescriptor.open then
				// throws FileNotFoundException if the file still cannot be opened.
				if (!file.exists()) {
					try {
						file.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				parcelFileDescriptor = ParcelFileDescriptor.open(file,
						ParcelFileDescriptor.MODE_WRITE_ONLY);
			}
		}
		if (parcelFileDescriptor != null) {
			return parcelFileDescriptor;
		} else {
			throw new FileNotFoundException("File:" + path);
		}
	}

	/**
	 * Accepts a name only if it is non-empty, is not "." or "..", and contains neither '/' nor the
	 * platform separator, so it can be used as exactly one element of a file path.
	 */
	private static boolean isPathComponent(String name) {
		return name != null && name.length() > 0 && !".".equals(name)
				&& !"..".equals(name) && name.indexOf('/') < 0
				&& name.indexOf(File.separatorChar) < 0;
	}

	/**
	 * Returns the content column of the first row whose note_guid matches, or null when there is
	 * none. The lookup runs through this provider's own query method.
	 */
	protected String getNoteContent(String noteGuid) {
		String result = null;
		String selection = "note_guid=" + DatabaseUtils.sqlEscapeString(noteGuid);
		String[] selectionArgs = null;
		Cursor cursor = query(NoteContents.getContentsUri(),
				new String[] { "content" }, selection, selectionArgs,
				null);
		if (cursor != null) {
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				result = cursor.getString(cursor.getColumnIndex("content"));
			}
			cursor.close();
		}
		return result;
	}

	@SuppressLint("NewApi")
	protected AssetFileDescriptor openNoteContentFile(String content) {
		AssetFileDescriptor result = null;
		try {
			if (AppInfoUtil.isGingerbreadOrLater()) {
				// The reader gets the read end with UNKNOWN_LENGTH at once, while StringPipeWriter
				// gets the pipe and the content and runs on a new thread, so large content is not
				// written on the calling thread.
				ParcelFileDescriptor[] pipe = ParcelFileDescriptor
						.createPipe();
				Runnable writer = new StringPipeWriter(this, pipe,
						content);
				Thread thread = new Thread(writer);
				thread.start();
				result = new AssetFileDescriptor(pipe[0],
						0L, AssetFileDescriptor.UNKNOWN_LENGTH);
			} else {
				// Before Gingerbread the content is copied into a shared-memory MemoryFile sized
				// to the encoded bytes, and that byte count is the declared length of the returned
				// descriptor.
				byte[] bytes = content.getBytes();
				MemoryFile memoryFile = new MemoryFile("NoteContent",
						bytes.length);
				memoryFile.writeBytes(bytes, 0, 0, bytes.length);
				// MemoryFile only exposes its descriptor through a hidden method
				Method method = memoryFile.getClass().getDeclaredMethod(
						"getParcelFileDescriptor");
				ParcelFileDescriptor fileDescriptor = (ParcelFileDescriptor) method
						.invoke(memoryFile, new Object[0]);
				if (fileDescriptor != null) {
					result = new AssetFileDescriptor(fileDescriptor, 0L,
							bytes.length);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Only the note-content path, 1005, is served here. Every other URI goes to the base
	 * implementation, which opens it through openFile.
	 */
	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode)
			throws FileNotFoundException {

		AssetFileDescriptor result = null;

		if (1005 == uriMatcher.match(uri)) {
			String noteGuid = uri.getPathSegments().get(1);
			String content = getNoteContent(noteGuid);
			// Missing and empty content are both reported as a missing file, so callers never
			// receive an empty stream.
			if (content == null || content.length() <= 0) {
				throw new FileNotFoundException("File:" + noteGuid);
			}
			result = openNoteContentFile(content);
			if (result == null) {
				throw new FileNotFoundException("File:" + noteGuid);
			}
		} else {
			result = super.openAssetFile(uri, mode);
		}
		return result;
	}

}
