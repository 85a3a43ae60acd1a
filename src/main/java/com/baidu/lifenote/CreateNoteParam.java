package com.baidu.lifenote;

import android.net.Uri;

import com.baidu.lifenote.type.NoteType;

/**
 * What a new note starts from. The Type ordinal travels in the "create_type" extra, so the
 * order of the constants must stay as it is.
 */
public class CreateNoteParam {

    public enum Type {
        TEXT, IMAGE, VOICE, SLIM, DUREX, LOVE, CUSTOM
    }

    private Type type;

    private boolean fromCamera;

    private Uri imageUri;

    private NoteType noteType;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public void setFromCamera(boolean fromCamera) {
        this.fromCamera = fromCamera;
    }

    public Uri getImageUri() {
        return imageUri;
    }

    public void setImageUri(Uri imageUri) {
        this.imageUri = imageUri;
    }

    public NoteType getNoteType() {
        return noteType;
    }

    public void setNoteType(NoteType noteType) {
        this.noteType = noteType;
    }
}
