package com.baidu.lifenote.ui.helper;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of the side menu's filter list: an icon tag, a title, a note count and the filter key
 * handed to the home list.
 */
public class FilterListItem implements Parcelable {

    public static final Parcelable.Creator CREATOR = new FilterListItemCreator();

    /**
     * "heart", "slim", "tt", "add" or a note type icon. FilterListAdapter draws and caches the
     * icon under this tag, which it reads through getTitle.
     */
    private String icon;

    /**
     * The shown label, read through getName.
     */
    private String title;

    /**
     * A negative count is not shown.
     */
    private int count;

    private String filterType;

    public FilterListItem() {
    }

    FilterListItem(Parcel in) {
        icon = in.readString();
        title = in.readString();
        count = in.readInt();
        filterType = in.readString();
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setFilterType(String filterType) {
        this.filterType = filterType;
    }

    public String getTitle() {
        return icon;
    }

    public String getName() {
        return title;
    }

    public int getCount() {
        return count;
    }

    public String getFilterKey() {
        return filterType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(icon);
        out.writeString(title);
        out.writeInt(count);
        out.writeString(filterType);
    }
}
