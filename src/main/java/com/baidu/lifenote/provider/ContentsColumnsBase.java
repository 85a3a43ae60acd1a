/*
 * Carries only the BaseColumns _ID and _COUNT names, for NoteContents to inherit.
 */
package com.baidu.lifenote.provider;

import android.provider.BaseColumns;

public class ContentsColumnsBase implements BaseColumns {
}
