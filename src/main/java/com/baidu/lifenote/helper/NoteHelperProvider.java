/*
 * Lets callers substitute their own NoteHelper subclass, which NoteHelperFactory then returns.
 */
package com.baidu.lifenote.helper;

import android.content.Context;

/**
 * NoteHelper提供器
 * 
 */
public interface NoteHelperProvider {
    NoteHelper createNoteHelper(Context context);
}
