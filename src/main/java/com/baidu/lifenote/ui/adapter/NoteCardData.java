/*
 * Plain mutable holder for the values that one note card displays; it has no behaviour of its own.
 */
package com.baidu.lifenote.ui.adapter;

import android.graphics.Bitmap;

public class NoteCardData {
    public Bitmap emotionIcon;
    public CharSequence indexText;
    public CharSequence emotionText;
    public CharSequence summary;
    public int indexIcon;

}
