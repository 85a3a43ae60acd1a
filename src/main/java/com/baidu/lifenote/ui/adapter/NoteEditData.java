/*
 * Mutable set of public fields describing one editable note item, with no logic of its own.
 */
package com.baidu.lifenote.ui.adapter;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;

import java.util.List;

public class NoteEditData {
    public int type;
    public Uri uri;
    public String path;
    public int count;

    public String label;

    public CharSequence title;
    public CharSequence summary;
    public CharSequence caption;
    public CharSequence description;

    public Bitmap image;
    public Bitmap thumbnail;
    public Bitmap preview;
    public Bitmap cover;

    public Matrix transform;

    public String text;
    /**
     * These are raw lists, so the compiler does not check the element types of tags and images.
     */
    public List tags;
    public List images;

    public boolean selected;

    public String source;

}
