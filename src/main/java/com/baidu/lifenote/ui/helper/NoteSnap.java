/*
 * Holds the display data for one note: ids, text, media hashes, image size, tags, time text,
 * location and weather. It also keeps a name-keyed map of the views bound to the note. The views
 * are stored through WeakReferences, so the snapshot can look them up without keeping them alive.
 * Apart from that map, the class only holds values that callers set.
 */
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

    private int audioDuration;

    private String timeText;

    private String templateId;

    private String location;

    private Uri audioUri;

    private ImageSize imageSize;

    private String guid;

    private String content;

    private String cardIndex;

    private String imageHash;

    private String audioHash;

    private List tags;

    /**
     * Package-private and read by toString; this class has no accessor for it.
     */
    boolean hasContent;

    private int photoCount;

    private String weather;

    public NoteSnap() {
    }

    public String getWeather() {
        return weather;
    }

    public void setWeather(String weather) {
        this.weather = weather;
    }

    /**
     * Maps view names to WeakReferences of views, so an entry can outlive its view.
     */
    private HashMap views = new HashMap();

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * Returns null for a null name, an unknown name, or a view already garbage-collected.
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
     * A null name is ignored, and reusing a name replaces the earlier view.
     */
    public void putView(String viewName, View view) {
        if (viewName != null) {
            views.put(viewName, new WeakReference(view));
        }
    }

    public Uri getAudioUri() {
        return audioUri;
    }

    public void setAudioUri(Uri audioUri) {
        this.audioUri = audioUri;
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

    public int getPhotoCount() {
        return photoCount;
    }

    public void setPhotoCount(int photoCount) {
        this.photoCount = photoCount;
    }

    public List getTags() {
        return tags;
    }

    public void setTags(List tags) {
        // The list is stored as given, so later changes the caller makes to it show here too.
        this.tags = tags;
    }

    public ImageSize getImageSize() {
        return imageSize;
    }

    public void setImageSize(ImageSize imageSize) {
        this.imageSize = imageSize;
    }

    public String getCardIndex() {
        return cardIndex;
    }

    public void setCardIndex(String cardIndex) {
        this.cardIndex = cardIndex;
    }

    public String getTimeText() {
        return timeText;
    }

    public void setTimeText(String timeText) {
        this.timeText = timeText;
    }

    public int getAudioDuration() {
        return audioDuration;
    }

    public void setAudioDuration(int audioDuration) {
        this.audioDuration = audioDuration;
    }

    /**
     * Used for logging. It shows the guid, hashes and tags rather than times or places.
     */
    @Override
    public String toString() {
        // The tags appear after the closing parenthesis, outside the bracketed fields.
        return "NoteSnap:(guid:" + guid
                + ", content:" + content
                + ", imageHash:" + imageHash
                + ", audioHash:" + audioHash
                + ", hasContent:" + hasContent
                + "), tags:" + tags;
    }
}
