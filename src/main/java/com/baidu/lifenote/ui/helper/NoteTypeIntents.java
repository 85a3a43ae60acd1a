/*
 * Turns note-type create, update and delete requests into intents started on NoteService, which
 * performs the work. No result comes back to the caller.
 */
package com.baidu.lifenote.ui.helper;

import android.content.Context;
import android.content.Intent;

import com.baidu.lifenote.common.NoteUtils;
import com.baidu.lifenote.service.NoteService;
import com.baidu.lifenote.type.NoteType;

/**
 * Command intents for note type operations.
 */
public class NoteTypeIntents {

    public static void createNoteType(Context context, String name, String icon) {
        NoteType noteType = new NoteType();
        noteType.setName(name);
        noteType.setIcon(icon);
        // The guid is generated here, so the new type's id is fixed before the service receives
        // it.
        noteType.setGuid(NoteUtils.newGuid());
        Intent intent = new Intent("com.baidu.lifenote.action.NOTE_TYPE_CREATE", null
                , context, NoteService.class);
        // The whole NoteType travels as one extra, while update sends its fields as separate
        // extras.
        intent.putExtra("note_type", noteType);
        context.startService(intent);
    }

    public static void updateNoteType(Context context, String guid, String name, String icon) {
        Intent intent = new Intent("com.baidu.lifenote.action.NOTE_TYPE_UPDATE", null
                , context, NoteService.class);
        intent.putExtra("note_type_guid", guid);
        intent.putExtra("note_type_name", name);
        intent.putExtra("note_type_icon", icon);
        context.startService(intent);
    }

    public static void deleteNoteType(Context context, String guid) {
        Intent intent = new Intent("com.baidu.lifenote.action.NOTE_TYPE_DELETE", null
                , context, NoteService.class);
        // Only the guid is sent; the service identifies the type from it.
        intent.putExtra("note_type_guid", guid);
        context.startService(intent);
    }

}
