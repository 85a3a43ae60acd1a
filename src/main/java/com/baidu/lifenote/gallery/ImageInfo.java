/*
 * Describes one image by file path and/or Uri plus a position, with selection fields, and can be
 * carried in a Parcel. Equality and toKey both combine path, Uri and position, and writeToParcel
 * must keep the field order the Parcel constructor reads.
 */
package com.baidu.lifenote.gallery;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 图片信息
 */
public class ImageInfo implements Parcelable {

    // 本地文件路径
    String path;
    // Uri
    Uri uri;
    // 图片位置
    int position;

    long timestamp;

    public String tag;
    public int index;
    public int total; // 总数

    public boolean selected;

    public ImageInfo() {

    }

    public ImageInfo(String path, Uri uri, int position) {
        this.path = path;
        this.uri = uri;
        this.position = position;
    }

    /**
     * 由path、uri和position拼成的标识
     * 
     * @return 标识字符串
     */
    public String toKey() {
        // Joins the non-null parts with no separator, e.g. path "a.jpg" and position 3 give
        // "a.jpg3".
        StringBuilder sb = new StringBuilder();

        if (path != null) {
            sb.append(path);
        }

        if (uri != null) {
            sb.append(uri.toString());
        }

        sb.append(position);

        return sb.toString();
    }

    /**
     * 两个ImageInfo相等的条件，1. path或uri相等 2. position相等
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof ImageInfo) {
            ImageInfo item = (ImageInfo) o;
            // Matches when positions are equal and either the paths or the Uris are equal; an
            // object with neither path nor Uri is never equal to anything, itself included.
            if (((path != null && path.equals(item.path)) || (uri != null && uri.equals(item.uri)))
                    && position == item.position) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hashCode = 0;
        if (path != null) {
            hashCode += path.hashCode();
        }
        if (uri != null) {
            hashCode += uri.hashCode();
        }
        hashCode += position;
        return hashCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        // Written in the order the Parcel constructor reads; selected travels as 1 or 0.
        dest.writeParcelable(uri, 0);
        dest.writeInt(position);
        dest.writeLong(timestamp);
        dest.writeString(tag);
        dest.writeInt(index);
        dest.writeInt(total);
        dest.writeInt(selected ? 1 : 0);
    }

    public static final Parcelable.Creator CREATOR = new ImageInfoCreator();

    ImageInfo(Parcel in) {
        path = in.readString();
        uri = in.readParcelable(null);
        position = in.readInt();
        timestamp = in.readLong();
        tag = in.readString();
        index = in.readInt();
        total = in.readInt();
        selected = in.readInt() == 1;
    }
}
