/*
 * Parcelable.Creator that rebuilds Classify objects through Classify's Parcel constructor and
 * makes empty Classify arrays of the requested size; the untyped overrides just delegate to the
 * typed methods.
 */
package com.baidu.lifenote.ui.helper;

import android.os.Parcel;
import android.os.Parcelable;

final class ClassifyCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel parcel) {
        return createClassify(parcel);
    }

    @Override
    public Object[] newArray(int size) {
        return newClassifyArray(size);
    }

    public Classify createClassify(Parcel parcel) {
        return new Classify(parcel);
    }

    public Classify[] newClassifyArray(int size) {
        return new Classify[size];
    }
}
