/*
 * Carries only the BaseColumns _ID and _COUNT names, shared by NoteTypes and TbNoteTypes.
 */
package com.baidu.lifenote.provider;

import android.provider.BaseColumns;

public class NoteTypesColumnsBase implements BaseColumns{
}
