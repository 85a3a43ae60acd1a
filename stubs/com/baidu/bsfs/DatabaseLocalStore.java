/*
 * Stand-in for the outside sync library (com.baidu.bsfs): the records of a local SQLite database.
 * A record's key is "table/?column=value" for its key column; its data is a JSON object of its
 * non-null columns (sorted by name; a blob is {"$b64": base64}). Writing a record replaces the row
 * with that key. The sync state is kept beside the database file, in the folder "<database>.bsfs".
 */
package com.baidu.bsfs;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class DatabaseLocalStore implements LocalStore {

    private final File file;

    private final SQLiteDatabase db;

    /** Synced table to its key column. */
    private final Map<String, String> tables = new LinkedHashMap<String, String>();

    DatabaseLocalStore(File file, Map<String, String> configured) throws IOException {
        if (!file.isFile()) {
            throw new IOException("local database " + file + " does not exist");
        }
        this.file = file;
        try {
            db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        } catch (SQLiteException e) {
            throw new IOException("cannot open " + file, e);
        }
        try {
            if (configured.isEmpty()) {
                findTables();
            } else {
                for (Map.Entry<String, String> entry : configured.entrySet()) {
                    if (columns(entry.getKey()).contains(entry.getValue())) {
                        tables.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        } catch (SQLiteException e) {
            db.close();
            throw new IOException(e);
        }
    }

    /** Every table with a one-column primary key. */
    private void findTables() {
        List<String> names = new ArrayList<String>();
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'"
                + " AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata' ORDER BY name",
                null);
        try {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        for (String table : names) {
            String keyColumn = null;
            int keyCount = 0;
            Cursor info = db.rawQuery("PRAGMA table_info(" + quote(table) + ")", null);
            try {
                int nameIndex = info.getColumnIndexOrThrow("name");
                int pkIndex = info.getColumnIndexOrThrow("pk");
                while (info.moveToNext()) {
                    if (info.getInt(pkIndex) > 0) {
                        keyColumn = info.getString(nameIndex);
                        keyCount++;
                    }
                }
            } finally {
                info.close();
            }
            if (keyCount == 1) {
                tables.put(table, keyColumn);
            }
        }
    }

    private List<String> columns(String table) {
        List<String> columns = new ArrayList<String>();
        Cursor info = db.rawQuery("PRAGMA table_info(" + quote(table) + ")", null);
        try {
            int nameIndex = info.getColumnIndexOrThrow("name");
            while (info.moveToNext()) {
                columns.add(info.getString(nameIndex));
            }
        } finally {
            info.close();
        }
        return columns;
    }

    private static String quote(String identifier) {
        return '"' + identifier.replace("\"", "\"\"") + '"';
    }

    /** {table, column, value} of a record key, or null when it is not one of this store's. */
    private String[] parse(String key) {
        int mark = key.indexOf("/?");
        int equals = mark < 0 ? -1 : key.indexOf('=', mark + 2);
        if (mark <= 0 || equals < 0) {
            return null;
        }
        String table = key.substring(0, mark);
        String column = key.substring(mark + 2, equals);
        if (!column.equals(tables.get(table))) {
            return null;
        }
        return new String[] {table, column, key.substring(equals + 1)};
    }

    @Override
    public Map<String, Info> scan(KeyFilter filter, Manifest manifest) throws IOException {
        Map<String, Info> found = new TreeMap<String, Info>();
        try {
            for (Map.Entry<String, String> entry : tables.entrySet()) {
                String table = entry.getKey();
                Cursor cursor = db.rawQuery("SELECT * FROM " + quote(table), null);
                try {
                    int keyIndex = cursor.getColumnIndexOrThrow(entry.getValue());
                    while (cursor.moveToNext()) {
                        if (cursor.isNull(keyIndex)) {
                            continue;
                        }
                        String key = table + "/?" + entry.getValue() + "="
                                + cursor.getString(keyIndex);
                        if (filter.matches(key)) {
                            byte[] data = rowJson(cursor).getBytes("UTF-8");
                            found.put(key, new Info(Hashes.of(data), data.length, -1));
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (SQLiteException e) {
            throw new IOException(e);
        }
        return found;
    }

    private static String rowJson(Cursor cursor) {
        TreeMap<String, String> values = new TreeMap<String, String>();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String value;
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_NULL:
                    continue;
                case Cursor.FIELD_TYPE_INTEGER:
                    value = Long.toString(cursor.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    try {
                        value = JSONObject.numberToString(cursor.getDouble(i));
                    } catch (JSONException e) {
                        continue;
                    }
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    value = "{\"$b64\":" + JSONObject.quote(
                            Base64.encodeToString(cursor.getBlob(i), Base64.NO_WRAP)) + "}";
                    break;
                default:
                    value = JSONObject.quote(cursor.getString(i));
                    break;
            }
            values.put(cursor.getColumnName(i), value);
        }
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (json.length() > 1) {
                json.append(',');
            }
            json.append(JSONObject.quote(entry.getKey())).append(':').append(entry.getValue());
        }
        return json.append('}').toString();
    }

    @Override
    public byte[] read(String key) throws IOException {
        String[] parts = parse(key);
        if (parts == null) {
            return null;
        }
        try {
            Cursor cursor = db.rawQuery("SELECT * FROM " + quote(parts[0]) + " WHERE "
                    + quote(parts[1]) + " = ?", new String[] {parts[2]});
            try {
                return cursor.moveToFirst() ? rowJson(cursor).getBytes("UTF-8") : null;
            } finally {
                cursor.close();
            }
        } catch (SQLiteException e) {
            throw new IOException(e);
        }
    }

    @Override
    public Info write(String key, byte[] data) throws IOException {
        String[] parts = parse(key);
        if (parts == null) {
            throw new IOException("not a record of this database: " + key);
        }
        try {
            JSONObject row = new JSONObject(new String(data, "UTF-8"));
            List<String> columns = columns(parts[0]);
            ContentValues values = new ContentValues();
            Iterator<?> names = row.keys();
            while (names.hasNext()) {
                String column = (String) names.next();
                if (!columns.contains(column)) {
                    continue;
                }
                Object value = row.get(column);
                if (value == JSONObject.NULL) {
                    values.putNull(column);
                } else if (value instanceof Integer || value instanceof Long) {
                    values.put(column, ((Number) value).longValue());
                } else if (value instanceof Number) {
                    values.put(column, ((Number) value).doubleValue());
                } else if (value instanceof Boolean) {
                    values.put(column, ((Boolean) value) ? 1L : 0L);
                } else if (value instanceof JSONObject && ((JSONObject) value).has("$b64")) {
                    values.put(column, Base64.decode(((JSONObject) value).getString("$b64"),
                            Base64.NO_WRAP));
                } else {
                    values.put(column, value.toString());
                }
            }
            if (!values.containsKey(parts[1])) {
                values.put(parts[1], parts[2]);
            }
            db.insertWithOnConflict(parts[0], null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (JSONException e) {
            throw new IOException("unreadable record " + key, e);
        } catch (SQLiteException e) {
            throw new IOException(e);
        }
        byte[] stored = read(key);
        if (stored == null) {
            throw new IOException("record " + key + " was not stored");
        }
        return new Info(Hashes.of(stored), stored.length, -1);
    }

    @Override
    public void delete(String key) throws IOException {
        String[] parts = parse(key);
        if (parts == null) {
            throw new IOException("not a record of this database: " + key);
        }
        try {
            db.delete(quote(parts[0]), quote(parts[1]) + " = ?", new String[] {parts[2]});
        } catch (SQLiteException e) {
            throw new IOException(e);
        }
    }

    @Override
    public boolean holds(String key) {
        return parse(key) != null;
    }

    @Override
    public File stateFile(String stateId) {
        return new File(file.getPath() + ".bsfs", stateId + ".json");
    }

    @Override
    public void close() {
        db.close();
    }
}
