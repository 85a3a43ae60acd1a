/*
 * A note category that travels through a Parcel and can be copied and compared. Six fields are
 * written in a fixed order that the Parcel constructor must match, with dirty stored as an int.
 * equals compares all six fields, while hashCode uses only guid, which keeps the two consistent
 * because equal objects always share a guid.
 */
package com.baidu.lifenote.type;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user-defined note category (a note_types row). Compared by value, so a copy equals its
 * original until one of them is edited.
 */
public class NoteType implements Parcelable {

	public static final Parcelable.Creator<NoteType> CREATOR = new Parcelable.Creator<NoteType>() {
		@Override
		public NoteType createFromParcel(Parcel in) {
			return new NoteType(in);
		}

		@Override
		public NoteType[] newArray(int size) {
			return new NoteType[size];
		}
	};

	private String guid;
	private String name;
	private String icon;
	private long created;
	private long svn;
	private boolean dirty;

	public NoteType() {
	}

	NoteType(Parcel in) {
		guid = in.readString();
		name = in.readString();
		icon = in.readString();
		created = in.readLong();
		svn = in.readLong();
		// Any non-zero int reads as true, matching the 1 or 0 written in writeToParcel.
		dirty = in.readInt() != 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(guid);
		out.writeString(name);
		out.writeString(icon);
		out.writeLong(created);
		out.writeLong(svn);
		out.writeInt(dirty ? 1 : 0);
	}

	/**
	 * Copies all six fields; the strings are immutable, so editing the copy through its setters
	 * never changes the original.
	 */
	public NoteType copy() {
		NoteType type = new NoteType();
		type.guid = guid;
		type.name = name;
		type.icon = icon;
		type.created = created;
		type.svn = svn;
		type.dirty = dirty;
		return type;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setCreated(long created) {
		this.created = created;
	}

	/**
	 * Writes svn, the field that equals and the Parcel use.
	 */
	public void setSyncVersion(long svn) {
		this.svn = svn;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof NoteType)) {
			return false;
		}
		NoteType other = (NoteType) o;
		return eq(guid, other.guid) && eq(name, other.name) && eq(icon, other.icon)
				&& created == other.created && svn == other.svn && dirty == other.dirty;
	}

	@Override
	public int hashCode() {
		// A null guid hashes to 0. Changing the guid of an object used as a hash key moves it to
		// another bucket, so it can no longer be found.
		return guid != null ? guid.hashCode() : 0;
	}

	/**
	 * Null-safe equality: two nulls are equal, and null never equals a non-null value.
	 */
	static boolean eq(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
