/*
 * Parcelable creator for ShareNoteRequest. createFromParcel and newArray delegate to typed
 * helpers, which call the package-private Parcel constructor or allocate a typed array.
 */
package com.baidu.lifenote.share;

import android.os.Parcel;
import android.os.Parcelable;

final class ShareNoteRequestCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel p) {
        return readRequest(p);
    }

    @Override
    public Object[] newArray(int size) {
        return newRequestArray(size);
    }

    public ShareNoteRequest readRequest(Parcel p) {
        return new ShareNoteRequest(p);
    }

    public ShareNoteRequest[] newRequestArray(int size) {
        return (new ShareNoteRequest[size]);
    }
}
