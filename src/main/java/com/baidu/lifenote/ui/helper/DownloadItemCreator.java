/*
 * Rebuilds ResourceManager.DownloadItem objects from a Parcel through the item's Parcel
 * constructor, and allocates typed arrays for Parcelable; the interface methods just wrap readItem
 * and newItemArray.
 */
package com.baidu.lifenote.ui.helper;

import android.os.Parcel;
import android.os.Parcelable;

final class DownloadItemCreator implements Parcelable.Creator<ResourceManager.DownloadItem> {
    @Override
    public ResourceManager.DownloadItem createFromParcel(Parcel in) {
        return readItem(in);
    }

    public ResourceManager.DownloadItem readItem(Parcel in){
        return new ResourceManager.DownloadItem(in);
    }

    @Override
    public ResourceManager.DownloadItem[] newArray(int size) {
        return newItemArray(size);
    }

    public ResourceManager.DownloadItem[] newItemArray(int size) {
        return new ResourceManager.DownloadItem[size];
    }
}
