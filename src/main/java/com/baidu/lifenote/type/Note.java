/*
 * Holds one stored note with no behaviour beyond plain accessors and getSourceUrl. Several
 * accessor pairs are aliases over one field: templateName serves as the template name, title and
 * id; template as the custom template; created as the create time; and updated as the update time.
 * getSourceUrl is derived from the attached NoteAttributes rather than stored.
 */
package com.baidu.lifenote.type;

import com.baidu.lifenote.template.Template;

import java.util.List;

/**
 * A stored note as read back by NoteHelper: the notes row plus its template, tags, resources and
 * parsed text content.
 */
public class Note {

	private String guid;
	private String notebookGuid;
	private String hash;
	private String title;
	private String style;
	private String content;
	private String templateName;
	private Template template;
	private List tags;
	private List resources;
	private NoteType noteType;
	private NoteAttributes attributes;
	/**
	 * Held as a long and returned unchanged; no bit is read or set in this class.
	 */
	private long flags;
	private long created;
	private long updated;
	private long svn;
	private boolean cached;
	private boolean dirty;

	public Note() {
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public void setNotebookGuid(String notebookGuid) {
		this.notebookGuid = notebookGuid;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	// The template name is also read as the template title and id.
	public String getTemplateTitle() {
		return templateName;
	}

	/**
	 * Writes the same field as setTemplateName, so getTemplateName and getTemplateId change with
	 * it.
	 */
	public void setTemplateTitle(String templateTitle) {
		this.templateName = templateTitle;
	}

	public String getTemplateId() {
		return templateName;
	}

	public Template getTemplate() {
		return template;
	}

	public void setTemplate(Template template) {
		this.template = template;
	}

	/**
	 * The same object getTemplate returns, not a separate custom template.
	 */
	public Template getCustomTemplate() {
		return template;
	}

	public List getTags() {
		return tags;
	}

	public void setTags(List tags) {
		this.tags = tags;
	}

	public List getResources() {
		return resources;
	}

	public void setResources(List resources) {
		this.resources = resources;
	}

	public NoteType getNoteType() {
		return noteType;
	}

	public void setNoteType(NoteType noteType) {
		this.noteType = noteType;
	}

	public NoteAttributes getAttributes() {
		return attributes;
	}

	public void setAttributes(NoteAttributes attributes) {
		this.attributes = attributes;
	}

	public String getSourceUrl() {
		// Null when no attributes are attached; otherwise the attributes' address, whatever it
		// holds.
		return attributes != null ? attributes.getAddress() : null;
	}

	public long getFlags() {
		return flags;
	}

	public void setFlags(long flags) {
		this.flags = flags;
	}

	public long getCreated() {
		return created;
	}

	public void setCreated(long created) {
		this.created = created;
	}

	public long getCreateTime() {
		return created;
	}

	/**
	 * Writes the same field as setCreated, so getCreated and getCreateTime always agree.
	 */
	public void setCreateTime(long createTime) {
		this.created = createTime;
	}

	public void setUpdated(long updated) {
		this.updated = updated;
	}

	/**
	 * Writes the same field as setUpdated; the last of the two calls wins.
	 */
	public void setUpdateTime(long updateTime) {
		this.updated = updateTime;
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
}
