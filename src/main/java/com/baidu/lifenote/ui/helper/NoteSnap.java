package com.baidu.lifenote.ui.helper;

import android.net.Uri;
import android.view.View;

import com.baidu.lifenote.common.ImageSize;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

/**
 * A helper model class holding a snapshot of a note.
 */
public class NoteSnap {

    private int position;

    private String title;

    private String summary;

    private String text;

    private Uri coverUri;

    /**
     * Holds the caller's ImageSize object itself, so later changes to it show here.
     */
    private ImageSize size;

    private String guid;

    private String content;

    private String coverHash;

    private String imageHash;

    private String audioHash;

    /**
     * Holds the caller's list itself, not a copy.
     */
    private List tagIds;

    boolean hasContent;

    private int sortOrder;

    private String noteTitle;

    public NoteSnap() {
    }

    public String getNoteTitle() {
        return noteTitle;
    }

    public void setNoteTitle(String noteTitle) {
        this.noteTitle = noteTitle;
    }

    /**
     * Maps view names to weak references. A cached view can still be garbage-collected, so it is
     * never kept alive by this snapshot.
     */
    private HashMap views = new HashMap();

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Returns null for a null name, a name never cached, or a view that has already been
     * collected.
     */
    public View getView(String viewName) {
        View view = null;
        if (viewName != null) {
            WeakReference viewRef = (WeakReference) views.get(viewName);
            if (viewRef != null) {
                view = (View) viewRef.get();
            }
        }
        return view;
    }

    /**
     * A null name is ignored. Caching under an existing name replaces the earlier reference.
     */
    public void cacheView(String viewName, View view) {
        if (viewName != null) {
            views.put(viewName, new WeakReference(view));
        }
    }

    public Uri getCoverUri() {
        return coverUri;
    }

    public void setCoverUri(Uri coverUri) {
        this.coverUri = coverUri;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }


    public String getImageHash() {
        return imageHash;
    }

    public void setImageHash(String imageHash) {
        this.imageHash = imageHash;
    }

    public String getAudioHash() {
        return audioHash;
    }

    public void setAudioHash(String audioHash) {
        this.audioHash = audioHash;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public List getTagIds() {
        return tagIds;
    }

    public void setTagIds(List tagIds) {
        this.tagIds = tagIds;
    }

    public ImageSize getSize() {
        return size;
    }

    public void setSize(ImageSize size) {
        this.size = size;
    }

    public String getCoverHash() {
        return coverHash;
    }

    public void setCoverHash(String coverHash) {
        this.coverHash = coverHash;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Used for logging. It shows the guid, hashes and tag ids rather than titles or text.
     */
    @Override
    public String toString() {
        return "NoteSnap:(guid:" + guid
                + ", content:" + content
                + ", imageHash:" + imageHash
                + ", audioHash:" + audioHash
                + ", hasContent:" + hasContent
                + "), tagIds:" + tagIds;
    }
}
