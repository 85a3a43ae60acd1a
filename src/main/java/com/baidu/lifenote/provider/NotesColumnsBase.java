/*
 * Carries only the BaseColumns _ID and _COUNT names, shared by Notes and TbNotes.
 */
package com.baidu.lifenote.provider;

import android.provider.BaseColumns;

public class NotesColumnsBase implements BaseColumns {
}
