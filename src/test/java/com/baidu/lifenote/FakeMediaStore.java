package com.baidu.lifenote;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * Test helper: Robolectric has no MediaStore provider, so this one stands under the authority
 * "media". Rows are kept per table URI (images, audio) and returned newest first (the order the
 * app's queries ask for); inserting notifies the URI's observers, as the media scanner does.
 */
public class FakeMediaStore extends ContentProvider {

	private final List<Uri> tables = new ArrayList<>();
	private final List<List<ContentValues>> rows = new ArrayList<>();

	public static FakeMediaStore register() {
		return Robolectric.setupContentProvider(FakeMediaStore.class, "media");
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	private List<ContentValues> table(Uri uri) {
		int i = tables.indexOf(uri);
		if (i < 0) {
			tables.add(uri);
			rows.add(new ArrayList<>());
			i = tables.size() - 1;
		}
		return rows.get(i);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<ContentValues> table = table(uri);
		MatrixCursor cursor = new MatrixCursor(projection);
		for (int i = table.size() - 1; i >= 0; i--) {
			Object[] row = new Object[projection.length];
			for (int c = 0; c < projection.length; c++) {
				row[c] = table.get(i).get(projection[c]);
			}
			cursor.addRow(row);
		}
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		List<ContentValues> table = table(uri);
		ContentValues row = new ContentValues(values);
		long id = table.size() + 1;
		row.put(BaseColumns._ID, id);
		table.add(row);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
