/*
 * Parcelable carrier for sessionKey, from, event and content. The fields are written and read in
 * the same fixed order, and the event travels as its enum ordinal.
 */
package com.baidu.lifenote.share;

import android.os.Parcel;
import android.os.Parcelable;

public class ShareNoteRequest implements Parcelable {
    public final static Parcelable.Creator CREATOR = new ShareNoteRequestCreator();
    private String sessionKey;
    private String from;
    private ShareEvent event;
    private String content;

    public ShareNoteRequest() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    ShareNoteRequest(Parcel parcel) {
        this.sessionKey = parcel.readString();
        this.from = parcel.readString();
        int index = parcel.readInt();
        // The ordinal is mapped back through values(), so reordering the ShareEvent constants
        // changes how existing parcels decode. An index out of range throws
        // ArrayIndexOutOfBoundsException.
        this.event = ShareEvent.values()[index];
        this.content = parcel.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.sessionKey);
        parcel.writeString(this.from);
        // event must be non-null here, since ordinal() is called on it.
        parcel.writeInt(this.event.ordinal());
        parcel.writeString(this.content);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ShareNoteRequest:").append("{");
        builder.append("sessionKey:").append(this.sessionKey)
                .append("|");
        builder.append("from:").append(this.from).append("|");
        builder.append("event:").append(this.event).append("|");
        builder.append("content:").append(this.content).append("}");

        return builder.toString();
    }

    public enum ShareEvent {
        CREATE, EDIT, DELETE;
    }
}
