package com.baidu.lifenote.share;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable answer to a ShareNoteRequest: the request's session key and a result code (0 for
 * success). Parcel field order is sessionKey, resultCode.
 */
public class ShareNoteResult implements Parcelable {
    public final static Parcelable.Creator CREATOR = new ShareNoteResultCreator();
    private String sessionKey;
    private int resultCode;

    public ShareNoteResult(String sessionKey, int resultCode) {
        this.sessionKey = sessionKey;
        this.resultCode = resultCode;
    }

    ShareNoteResult(Parcel parcel) {
        this.sessionKey = parcel.readString();
        this.resultCode = parcel.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.sessionKey);
        parcel.writeInt(this.resultCode);
    }
}
