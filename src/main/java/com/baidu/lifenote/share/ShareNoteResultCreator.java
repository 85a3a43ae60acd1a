/*
 * Parcelable creator for ShareNoteResult. createFromParcel and newArray delegate to typed helpers,
 * which call its Parcel constructor or allocate a ShareNoteResult array.
 */
package com.baidu.lifenote.share;

import android.os.Parcel;
import android.os.Parcelable;

final class ShareNoteResultCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel parcel) {
        return readResult(parcel);
    }

    @Override
    public Object[] newArray(int size) {
        return newResultArray(size);
    }

    public ShareNoteResult readResult(Parcel parcel) {
        return new ShareNoteResult(parcel);
    }

    public ShareNoteResult[] newResultArray(int size) {
        return (new ShareNoteResult[size]);
    }
}
