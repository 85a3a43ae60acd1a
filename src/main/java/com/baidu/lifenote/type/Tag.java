package com.baidu.lifenote.type;

/**
 * A note tag (a tags row, whose identifier is the tag name) or a preset tag with id, icon and
 * category.
 */
public class Tag {

	private String guid;
	private String id;
	private String name;
	private String icon;
	private String category;
	private long created;
	private long svn;
	private boolean dirty;

	public Tag() {
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	// The identifier column is the tag name.
	public void setIdentifier(String identifier) {
		this.name = identifier;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setCreated(long created) {
		this.created = created;
	}

	public void setSvn(long svn) {
		this.svn = svn;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}
}
