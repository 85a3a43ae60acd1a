/*
 * Rebuilds ImageInfo objects from a Parcel through ImageInfo's Parcel constructor and creates
 * typed ImageInfo arrays. This way, unparcelled image lists hold ImageInfo instances rather than
 * plain objects.
 */
package com.baidu.lifenote.gallery;

import android.os.Parcel;
import android.os.Parcelable;

final class ImageInfoCreator implements Parcelable.Creator
{
    @Override
    public Object createFromParcel(Parcel source)
    {
        return createImageInfo(source);
    }
    
    @Override
    public Object[] newArray(int size)
    {
        return newImageInfoArray(size);
    }
    
    public ImageInfo createImageInfo(Parcel source)
    {
        return new ImageInfo(source);
    }
    
    public ImageInfo[] newImageInfoArray(int size)
    {
        return new ImageInfo[size];
    }
}
