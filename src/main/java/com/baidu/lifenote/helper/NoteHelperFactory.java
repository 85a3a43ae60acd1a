/*
 * Keeps one static NoteHelperProvider and builds NoteHelpers through it when one is set, falling
 * back to a plain NoteHelper otherwise.
 */
package com.baidu.lifenote.helper;

import android.content.Context;

/**
 * NoteHelper工厂类
 * 
 */
public class NoteHelperFactory {
    private static NoteHelperProvider provider = null;

    public static void setProvider(NoteHelperProvider provider) {
        NoteHelperFactory.provider = provider;
    }

    public static NoteHelper getNoteHelper(Context context) {
        return provider != null ? provider.createNoteHelper(context) : new NoteHelper(context);
    }
}
