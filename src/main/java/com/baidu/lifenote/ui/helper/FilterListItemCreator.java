/*
 * Parcelable creator that rebuilds FilterListItem objects through their Parcel constructor and
 * makes typed arrays; the untyped interface methods delegate to the typed ones.
 */
package com.baidu.lifenote.ui.helper;

import android.os.Parcel;
import android.os.Parcelable;

/*package*/ final class FilterListItemCreator implements Parcelable.Creator
{
    public Object createFromParcel(Parcel p)
    {
        return createItem(p);
    }

    public FilterListItem createItem(Parcel p)
    {
        FilterListItem item = new FilterListItem(p);

        return item;
    }

    public Object[] newArray(int size)
    {
    	return createArray(size);
    }

    public FilterListItem[] createArray(int size)
    {
    	return new FilterListItem[size];
    }

}
