/*
 * Reads and writes note-type rows through the content gateway. With an instance, the caller
 * queries active rows or a single guid, then reads each position into a NoteType. The static list
 * and find helpers build a helper, query, copy rows out and close it in finally. Writes mark rows
 * dirty; deactivate soft-deletes a type and then detaches it from notes. The count helpers run
 * grouped queries over the notes table.
 */
package com.baidu.lifenote.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.baidu.lifenote.common.NoteUtils;
import com.baidu.lifenote.provider.ContentGateway;
import com.baidu.lifenote.provider.NoteTypes;
import com.baidu.lifenote.provider.Notes;
import com.baidu.lifenote.type.NoteType;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * provides util methods for note types.
 */
public class NoteTypeHelper extends CursorHelper {
    public NoteTypeHelper(Context context) {
        super(context);
        // Points at the note-types table; queries go through query or the static helpers.
        uri = NoteTypes.getNoteTypesUri();
    }

    public NoteType readNoteType(int at) {
        // Each field goes through the helper getters, so a missing column yields null or 0. dirty
        // is true for any positive value.
        NoteType nt = new NoteType();
        nt.setGuid(getString(at, "guid"));
        nt.setName(getString(at, "name"));
        nt.setIcon(getString(at, "icon"));
        nt.setCreated(getLong(at, "created"));
        nt.setSyncVersion(getLong(at, "svn"));
        nt.setDirty(getInt(at, "dirty") > 0);
        return nt;
    }

    public boolean queryActive() {
        String condition = "active" + "=1";
        // Only active types, oldest first.
        return query(getUri(), condition, "created ASC");
    }

    @Override
    public boolean selectByGuid(String guid) {
        // quotes are doubled so the value cannot break out of the SQL literal
        String condition = "active=1 AND guid = '" + String.valueOf(guid).replace("'", "''") + "'";
        return query(getUri(), condition, null);
    }

    public static NoteType findByGuid(Context context, String guid) {
        NoteTypeHelper helper = new NoteTypeHelper(context);
        // The query's boolean result is ignored. Here getCount's -1 (no cursor) and 0 (no match)
        // both lead to null. finally closes the cursor even if reading throws.
        helper.selectByGuid(guid);
        try {
            int count = helper.getCount();
            if (count <= 0) {
                return null;
            }

            return helper.readNoteType(0);
        } finally {
            helper.close();
        }
    }

    public static ArrayList listAll(Context context) {
        // Returns null, not an empty list, when there are no active types or the query failed.
        NoteTypeHelper helper = new NoteTypeHelper(context);
        helper.queryActive();
        try {
            int sz = helper.getCount();
            if (sz <= 0) {
                return null;
            }

            ArrayList types = new ArrayList(sz);
            for (int i = 0; i < sz; i++) {
                NoteType nt = helper.readNoteType(i);
                types.add(nt);
            }

            return types;
        } finally {
            helper.close();
        }
    }

    public static boolean insert(Context context, NoteType nt) {
        ContentValues row = new ContentValues();
        // A missing guid is assigned on the caller's object itself, so the caller can read it
        // afterwards.
        if (nt.getGuid() == null) {
            nt.setGuid(NoteUtils.newGuid());
        }
        row.put("guid", nt.getGuid());
        row.put("name", nt.getName());
        row.put("icon", nt.getIcon());

        row.put("created", System.currentTimeMillis());
        row.put("svn", 0L);
        row.put("active", true);

        row.put("dirty", true);
        Uri ret = getDatabase(context).insert(NoteTypes.getNoteTypesUri(), row);
        // True when the gateway returned a URI for the new row.
        return (ret != null);
    }

    public static boolean update(Context context, String guid, String name, String icon) {
        // Matches by guid whatever the active flag. Returns true when at least one row changed.
        ContentValues row = new ContentValues();
        row.put("name", name);
        row.put("icon", icon);

        row.put("dirty", true);
        String where = "guid" + "=?";
        int ret = getDatabase(context).update(NoteTypes.getNoteTypesUri(), row, where,
                new String[] { guid });
        return ret > 0;
    }

    public static int deactivate(Context context, String guid) {
        ContentValues nt = new ContentValues();
        nt.put("dirty", true);
        nt.put("active", false);

        // Returns -1 when no type row matched, else the number of notes detached, which can be 0.
        // Notes are touched only after the type update succeeds.
        int count = 0;
        String where = "guid" + "=?";
        count = getDatabase(context).update(NoteTypes.getNoteTypesUri(), nt, where, new String[] {
                guid });
        if (count > 0) {
            // if dropped NoteType has note on it, detach them
            ContentValues note = new ContentValues();
            note.put("dirty", true);
            note.putNull("note_type_guid");
            where = "note_type_guid" + "=?";
            count = getDatabase(context).update(Notes.getNotesUri(), note, where,
                    new String[] { guid });
        } else {
            count = -1;
        }
        return count;
    }

    private static ContentGateway getDatabase(Context context) {
        return ContentGateway.getInstance(context);
    }

    public static HashMap countByNoteType(Context context) {
        // Builds a map from note-type guid to Integer count of active notes. In SQL, != '' also
        // excludes NULL guids. Returns null when the gateway gives no cursor.
        Uri baseUri = Notes.getNotesUri();
        Uri uri = baseUri.buildUpon().appendQueryParameter("groupby", "note_type_guid").build();
        String[] projection = new String[] { "note_type_guid", "count(0)" };
        String cond = "note_type_guid != '' AND active = 1";
        Cursor cursor = getDatabase(context).query(uri, projection, cond, null, null);
        if (cursor != null) {
            try {
                HashMap ret = new HashMap();
                while (cursor.moveToNext()) {
                    ret.put(cursor.getString(0), cursor.getInt(1));
                }
                return ret;
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    public static HashMap countByTemplate(Context context) {
        // Same as countByNoteType, keyed by templateName.
        Uri baseUri = Notes.getNotesUri();
        Uri uri = baseUri.buildUpon().appendQueryParameter("groupby", "templateName").build();
        String[] projection = new String[] { "templateName", "count(0)" };
        String cond = "templateName != '' AND active = 1";
        Cursor cursor = getDatabase(context).query(uri, projection, cond, null, null);
        if (cursor != null) {
            try {
                HashMap ret = new HashMap();
                while (cursor.moveToNext()) {
                    ret.put(cursor.getString(0), cursor.getInt(1));
                }
                return ret;
            } finally {
                cursor.close();
            }
        }
        return null;
    }
}
