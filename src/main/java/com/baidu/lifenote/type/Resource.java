/*
 * Holds one attachment row's fields, moves them through a Parcel and derives two values from them.
 * writeToParcel and the Parcel constructor must list the twelve fields in the same order, and copy
 * names each of them too, so a new field needs edits in all three places plus equals.
 * getResourceType classifies mime through NoteUtils, and getUri builds a provider Uri when none
 * was set. equals weighs every field, while hashCode uses only hash.
 */
package com.baidu.lifenote.type;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.baidu.lifenote.common.NoteUtils;
import com.baidu.lifenote.provider.NoteContentProvider;

/**
 * A file attached to a note (a resources row). A new resource carries the Uri of its data; a
 * stored one is found through its note guid and hash. Compared by value and copied deeply.
 */
public class Resource implements Parcelable {

	/**
	 * The ordinal of a constant is passed as the int resource type to ResourceManager, so
	 * reordering or inserting constants changes those numbers.
	 */
	public enum ResourceType {
		UNKNOWN, IMAGE, AUDIO, VIDEO, FILE
	}

	public static final Parcelable.Creator<Resource> CREATOR = new Parcelable.Creator<Resource>() {
		@Override
		public Resource createFromParcel(Parcel in) {
			return new Resource(in);
		}

		@Override
		public Resource[] newArray(int size) {
			return new Resource[size];
		}
	};

	private String guid;
	private String noteGuid;
	private String hash;
	private String mime;
	private String title;
	private Uri uri;
	private ResourceAttributes attributes;
	private long created;
	private long timestamp;
	private long svn;
	private boolean cached;
	private boolean dirty;

	public Resource() {
	}

	/**
	 * Reads the fields back in exactly the order writeToParcel writes them; booleans travel as
	 * ints, nonzero meaning true.
	 */
	Resource(Parcel in) {
		guid = in.readString();
		noteGuid = in.readString();
		hash = in.readString();
		mime = in.readString();
		title = in.readString();
		uri = in.readParcelable(Uri.class.getClassLoader());
		// A null attributes written out comes back as null, which copy already handles.
		attributes = in.readParcelable(ResourceAttributes.class.getClassLoader());
		created = in.readLong();
		timestamp = in.readLong();
		svn = in.readLong();
		cached = in.readInt() != 0;
		dirty = in.readInt() != 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(guid);
		out.writeString(noteGuid);
		out.writeString(hash);
		out.writeString(mime);
		out.writeString(title);
		out.writeParcelable(uri, flags);
		out.writeParcelable(attributes, flags);
		out.writeLong(created);
		out.writeLong(timestamp);
		out.writeLong(svn);
		out.writeInt(cached ? 1 : 0);
		out.writeInt(dirty ? 1 : 0);
	}

	/**
	 * Strings and the immutable Uri are shared; only attributes gets its own copy, so changing the
	 * copy's attributes leaves this resource's untouched.
	 */
	public Resource copy() {
		Resource res = new Resource();
		res.guid = guid;
		res.noteGuid = noteGuid;
		res.hash = hash;
		res.mime = mime;
		res.title = title;
		res.uri = uri;
		res.attributes = attributes != null ? attributes.copy() : null;
		res.created = created;
		res.timestamp = timestamp;
		res.svn = svn;
		res.cached = cached;
		res.dirty = dirty;
		return res;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getNoteGuid() {
		return noteGuid;
	}

	public void setNoteGuid(String noteGuid) {
		this.noteGuid = noteGuid;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public String getMime() {
		return mime;
	}

	public void setMime(String mime) {
		this.mime = mime;
	}

	public String getMimeType() {
		return mime;
	}

	public void setMimeType(String mimeType) {
		this.mime = mimeType;
	}

	public ResourceType getResourceType() {
		// A null mime gives UNKNOWN; otherwise the image, audio and video tests run in that order,
		// and a mime that none of them accepts counts as FILE.
		if (mime == null) {
			return ResourceType.UNKNOWN;
		} else if (NoteUtils.isImageMime(mime)) {
			return ResourceType.IMAGE;
		} else if (NoteUtils.isAudioMime(mime)) {
			return ResourceType.AUDIO;
		} else if (NoteUtils.isVideoMime(mime)) {
			return ResourceType.VIDEO;
		}
		return ResourceType.FILE;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * A stored resource has no Uri of its own; its data is then reached through the provider.
	 */
	public Uri getUri() {
		// An explicitly set Uri wins; without one, both noteGuid and hash are needed, or the
		// result is null.
		if (uri == null && noteGuid != null && hash != null) {
			return NoteContentProvider.getResourceUri(noteGuid, hash);
		}
		return uri;
	}

	public void setUri(Uri uri) {
		this.uri = uri;
	}

	public ResourceAttributes getAttributes() {
		return attributes;
	}

	public void setAttributes(ResourceAttributes attributes) {
		this.attributes = attributes;
	}

	public long getCreated() {
		return created;
	}

	public void setCreated(long created) {
		this.created = created;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setSvn(long svn) {
		this.svn = svn;
	}

	public void setCached(boolean cached) {
		this.cached = cached;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Resource)) {
			return false;
		}
		Resource other = (Resource) o;
		return NoteType.eq(guid, other.guid) && NoteType.eq(noteGuid, other.noteGuid)
				&& NoteType.eq(hash, other.hash) && NoteType.eq(mime, other.mime)
				&& NoteType.eq(title, other.title) && NoteType.eq(uri, other.uri)
				&& NoteType.eq(attributes, other.attributes) && created == other.created
				&& timestamp == other.timestamp && svn == other.svn && cached == other.cached
				&& dirty == other.dirty;
	}

	@Override
	public int hashCode() {
		return hash != null ? hash.hashCode() : 0;
	}
}
