/*
 * Holds a note being created or edited and tracks what changed since it was loaded or last reset.
 * Passing a guid loads the note, its tags and its resources from the database in EDIT mode; a null
 * guid starts a CREATE draft with a fresh guid in the temp notes directory. Tags and resources are
 * kept twice: the old lists are the baseline and the new lists are the ones edited. isModified
 * compares the two along with the changed flag, the template and the note type, and reset makes
 * the current state the new baseline. writeToParcel and the Parcel constructor must keep the same
 * field order.
 */
package com.baidu.lifenote.helper;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.baidu.lifenote.common.FileUtil;
import com.baidu.lifenote.common.NoteUtils;
import com.baidu.lifenote.common.StringUtils;
import com.baidu.lifenote.provider.Notes;
import com.baidu.lifenote.template.Template;
import com.baidu.lifenote.type.NoteAttributes;
import com.baidu.lifenote.type.NoteType;
import com.baidu.lifenote.type.Resource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Draft implements Parcelable {

	public enum DraftMode {

		INVALID, CREATE, EDIT, PRECREATE
	}

	public static final String TAG = Draft.class.getSimpleName();

	public static final Parcelable.Creator CREATOR = new DraftCreator();

	/**
	 * Projection for tag queries; only the identifier column is read, and it is used as the tag
	 * name.
	 */
	private static final String[] IDENTIFIER_COLUMNS = { "identifier" };

	private String guid;
	private String notebookGuid;
	/**
	 * Only parcelled and printed here; getAuthor and setAuthor use the weather attribute instead.
	 */
	private String author;
	private String title;
	private String content;
	private String ntmlContent;
	private String templateName;
	private String templateContent;
	private long timestamp;
	/**
	 * Filled from the group id when loading. It is not parcelled, so a restored draft has 0.
	 */
	private long svn;
	private String noteDirectory;
	private String contentFilePath;
	private DraftMode mode;
	private String action;

	/**
	 * Not parcelled as an object: writeToParcel stores its XML in the templateContent slot, and
	 * the Parcel constructor reads that back as a string without rebuilding the Template.
	 */
	private Template template;
	/**
	 * Set by setTitle, setTimestamp, setAuthor and setChanged; no other setter marks the draft
	 * changed.
	 */
	private boolean changed = false;
	private boolean editable = true;
	/**
	 * Not parcelled, so it is false after a restore.
	 */
	private boolean editScene = false;
	private NoteAttributes attributes = new NoteAttributes();
	/**
	 * The old lists hold the state as loaded or last reset; the new lists are the working copies.
	 * isModified compares them with equals.
	 */
	private List oldTags = new ArrayList();
	private List newTags = new ArrayList();
	private List oldResources = new ArrayList();
	private List newResources = new ArrayList();
	/**
	 * Working note type; originalNoteType is its baseline for isModified.
	 */
	private NoteType currentNoteType;
	private NoteType originalNoteType;
	/**
	 * Not parcelled, so it is null after a restore.
	 */
	private List mimeEntries;

	/**
	 * Zeroed by reset and shown by toString; not parcelled.
	 */
	public int imageOpType;

	public Draft(Context context, String guid, String notebookGuid) {
		// A null notebookGuid becomes the empty guid, and loadFromDatabase may then overwrite it
		// with the stored notebook.
		this.notebookGuid = notebookGuid;
		if (notebookGuid == null) {
			this.notebookGuid = NoteUtils.emptyGuid();
		}
		if (guid != null) {
			loadFromDatabase(context, guid);
		} else {
			mode = DraftMode.CREATE;
			this.guid = NoteUtils.newGuid();
			// Stays at Long.MIN_VALUE until setTimestamp is called.
			timestamp = Long.MIN_VALUE;
			noteDirectory = FileUtil.getNotesTmpDir();
			// New drafts keep their content file in the temp notes directory; loaded drafts use
			// the per-guid draft directory.
			contentFilePath = noteDirectory + File.separator + FileUtil.getContentFileName();
		}
	}

	Draft(Parcel parcel) {
		// Reads fields in exactly the order writeToParcel writes them. The template-content slot
		// holds XML only when it differed, otherwise null.
		guid = parcel.readString();
		notebookGuid = parcel.readString();
		author = parcel.readString();
		title = parcel.readString();
		content = parcel.readString();
		ntmlContent = parcel.readString();
		templateName = parcel.readString();
		templateContent = parcel.readString();
		timestamp = parcel.readLong();
		noteDirectory = parcel.readString();
		contentFilePath = parcel.readString();
		action = parcel.readString();
		// Stored by ordinal, so reordering DraftMode breaks parcels that were already
		// written.
		mode = DraftMode.values()[parcel.readInt()];
		editable = parcel.readInt() > 0;
		attributes = (NoteAttributes) parcel.readParcelable(NoteAttributes.class.getClassLoader());
		// Fresh lists are needed because readStringList and readTypedList fill an existing list.
		oldTags = new ArrayList();
		newTags = new ArrayList();
		oldResources = new ArrayList();
		newResources = new ArrayList();
		parcel.readStringList(oldTags);
		parcel.readStringList(newTags);
		parcel.readTypedList(oldResources, Resource.CREATOR);
		parcel.readTypedList(newResources, Resource.CREATOR);
		currentNoteType = parcel.readParcelable(NoteType.class.getClassLoader());
		originalNoteType = parcel.readParcelable(NoteType.class.getClassLoader());
	}

	// 重置草稿的修改状态
	public void reset() {
		// Baseline tags become a copy of the working tags. The baseline resources are filled with
		// resource.copy() results rather than the working objects.
		oldTags.clear();
		oldTags.addAll(newTags);
		oldResources.clear();
		for (Resource resource : (List<Resource>) newResources) {
			oldResources.add(resource.copy());
		}
		if (template != null) {
			template.setModified(false);
		}
		// The baseline note type is taken as a copy; a null current type clears the baseline.
		if (currentNoteType != null) {
			originalNoteType = currentNoteType.copy();
		} else {
			originalNoteType = null;
		}
		changed = false;
		imageOpType = 0;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		// Also points every working resource at the new guid; baseline resources keep their old
		// note guid.
		this.guid = guid;
		for (Resource resource : (List<Resource>) newResources) {
			resource.setNoteGuid(guid);
		}
	}

	public String getNotebookGuid() {
		return notebookGuid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		changed = true;
		this.title = title;
	}

	public CharSequence getFormattedContent() {
		return content != null ? NoteUtils.trimTrailing(content) : null;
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

	public String getTemplateContent() {
		return templateContent;
	}

	public Template getTemplate() {
		return template;
	}

	public void setTemplate(Template template) {
		this.template = template;
	}

	public String getNtmlContent() {
		return ntmlContent;
	}

	public void setNtmlContent(String ntmlContent) {
		this.ntmlContent = ntmlContent;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		changed = true;
		this.timestamp = timestamp;
	}

	public DraftMode getMode() {
		return mode;
	}

	public void setMode(DraftMode mode) {
		this.mode = mode;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	/**
	 * Empty means blank content, no working resources, no working tags and no template. Title and
	 * note type are not considered.
	 */
	public boolean isEmpty() {
		return StringUtils.isBlank(content) && newResources.size() <= 0 && newTags.size() <= 0 && template == null;
	}

	/**
	 * Note type counts as changed when it went from non-null to null or no longer equals the
	 * baseline. The list comparisons depend on order, so reordering tags alone makes the draft
	 * modified.
	 */
	public boolean isModified() {
		return changed || (template != null && template.isModified()) || !newTags.equals(oldTags)
				|| !newResources.equals(oldResources) || (currentNoteType == null && originalNoteType != null)
				|| (currentNoteType != null && !currentNoteType.equals(originalNoteType));
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	public boolean isEditScene() {
		return editScene;
	}

	public void setEditScene(boolean editScene) {
		this.editScene = editScene;
	}

	/**
	 * Author is read from and written to the weather attribute.
	 */
	public String getAuthor() {
		return attributes.getWeather();
	}

	public void setAuthor(String author) {
		changed = true;
		attributes.setWeather(author);
	}

	public double getLatitude() {
		return attributes.getLatitude();
	}

	/**
	 * Unlike setAuthor, the attribute setters below do not set changed, and isModified does not
	 * compare attributes, so these edits alone leave the draft unmodified.
	 */
	public void setLatitude(double latitude) {
		attributes.setLatitude(latitude);
	}

	public double getLongitude() {
		return attributes.getLongitude();
	}

	public void setLongitude(double longitude) {
		attributes.setLongitude(longitude);
	}

	public double getAltitude() {
		return attributes.getAltitude();
	}

	public void setAltitude(double altitude) {
		attributes.setAltitude(altitude);
	}

	/**
	 * Source fields map onto address attributes: the source URL is the address, the source is the
	 * street, and the source application is the district.
	 */
	public String getSourceUrl() {
		return attributes.getAddress();
	}

	public void setSourceUrl(String sourceUrl) {
		attributes.setAddress(sourceUrl);
	}

	public String getSource() {
		return attributes.getStreet();
	}

	public void setSource(String source) {
		attributes.setStreet(source);
	}

	public String getSourceApplication() {
		return attributes.getDistrict();
	}

	public void setSourceApplication(String sourceApplication) {
		attributes.setDistrict(sourceApplication);
	}

	/**
	 * Place is kept in the city attribute and city in the province attribute.
	 */
	public String getPlace() {
		return attributes.getCity();
	}

	public void setPlace(String place) {
		attributes.setCity(place);
	}

	public String getCity() {
		return attributes.getProvince();
	}

	public void setCity(String city) {
		attributes.setProvince(city);
	}

	public String getCountry() {
		return attributes.getCountry();
	}

	/**
	 * Region is read from the fromApp attribute.
	 */
	public String getRegion() {
		return attributes.getFromApp();
	}

	/**
	 * Both resource getters return the live lists, so callers' edits change the draft's state
	 * directly.
	 */
	public List getOldResources() {
		return oldResources;
	}

	public List getNewResources() {
		return newResources;
	}

	public void addResource(Resource resource) {
		newResources.add(resource);
	}

	public void removeResource(Uri uri) {
		// Removes only the first working resource whose Uri equals uri. Returning at once avoids
		// continuing to iterate a list that was just modified.
		for (Resource resource : (List<Resource>) newResources) {
			if (uri.equals(resource.getUri())) {
				newResources.remove(resource);
				return;
			}
		}
	}

	/**
	 * pos counts image resources only. With [audio, image, image] and pos 1, the loop skips the
	 * audio and removes list index 2; an out-of-range pos removes nothing.
	 */
	public void removeImageResource(int pos) {
		int size = newResources.size();
		if (size > 0) {
			int index = 0;
			for (int i = 0; i < size; i++) {
				Resource resource = (Resource) newResources.get(i);
				if (NoteUtils.isImageMime(resource.getMimeType())) {
					if (index == pos) {
						newResources.remove(i);
						return;
					} else {
						++index;
					}
				}
			}
		}
	}

	/**
	 * Returns null when there are no working resources, but an empty list when there are resources
	 * and none is an image.
	 */
	public List getImageResources() {
		List list = null;
		int size = newResources.size();
		if (size > 0) {
			list = new ArrayList();
			for (int i = 0; i < size; i++) {
				Resource resource = (Resource) newResources.get(i);
				if (NoteUtils.isImageMime(resource.getMimeType())) {
					list.add(resource);
				}
			}
		}
		return list;
	}

	/**
	 * Scans from the end, so the last audio resource is returned; null when there is none.
	 */
	public Resource getLastAttachmentResource() {
		int size = newResources.size();
		if (size > 0) {
			for (int i = size - 1; i >= 0; i--) {
				Resource resource = (Resource) newResources.get(i);
				if (NoteUtils.isAudioMime(resource.getMimeType())) {
					return resource;
				}
			}
		}
		return null;
	}

	public List getMimeEntries() {
		return mimeEntries;
	}

	public void setMimeEntries(List mimeEntries) {
		this.mimeEntries = mimeEntries;
	}

	public List getOldTags() {
		return oldTags;
	}

	public List getNewTags() {
		return newTags;
	}

	/**
	 * Copies into the existing list rather than adopting tags, so references from getNewTags stay
	 * valid; null clears the list.
	 */
	public void setNewTags(List tags) {
		newTags.clear();
		if (tags != null) {
			newTags.addAll(tags);
		}
	}

	public void addNewTag(String tag) {
		// Duplicate tags are ignored.
		if (!newTags.contains(tag)) {
			newTags.add(tag);
		}
	}

	public NoteType getNoteType() {
		return currentNoteType;
	}

	public void setNoteType(NoteType noteType) {
		this.currentNoteType = noteType;
	}

	public NoteType getOriginalNoteType() {
		return originalNoteType;
	}

	public void setOriginalNoteType(NoteType originalNoteType) {
		this.originalNoteType = originalNoteType;
	}

	/**
	 * Row 0 of the guid query supplies the note fields. If no row matches, mode is still EDIT and
	 * those fields keep their defaults, while tags, resources and paths load regardless. The note
	 * cursor is closed before the tag and resource helpers run.
	 */
	private void loadFromDatabase(Context context, String guid) {
		mode = DraftMode.EDIT;
		this.guid = guid;
		NoteHelper helper = NoteHelper.getNoteHelper(context);
		if (helper.selectByGuid(guid)) {
			svn = helper.getGroupId(0);
			title = helper.getGroupKey(0);
			timestamp = helper.getCreated(0);
			notebookGuid = helper.getNotebookGuid(0);
			attributes = helper.getNoteAttributes(0);
			// Content is fetched by guid rather than by row index.
			content = helper.getContent(this.guid);
			templateContent = helper.getTemplate(0);
			if (templateContent != null) {
				// Only a stored template gets a Template object; without one, template stays null
				// and isModified ignores it.
				template = Template.fromXml(templateContent);
			}
			currentNoteType = helper.getNoteType(0);
			if (currentNoteType != null) {
				originalNoteType = currentNoteType.copy();
			}
		}
		helper.closeCursor();
		loadTags(context, guid);
		loadResources(context, guid);
		noteDirectory = FileUtil.getDraftDir(guid);
		contentFilePath = noteDirectory + File.separator + FileUtil.getContentFileName();
	}

	/**
	 * The baseline gets each loaded Resource, and the working list gets a copy() of it.
	 */
	private void loadResources(Context context, String guid) {
		ResourceHelper helper = new ResourceHelper(context);
		if (helper.selectByGuid(guid)) {
			int index;
			int count = helper.getCount();
			for (index = 0; index < count; index++) {
				Resource resource = helper.getResource(index);
				oldResources.add(resource);
				newResources.add(resource.copy());
			}
		}
		helper.closeCursor();
	}

	public Uri getResourceUri(String resoruceGuid) {
		// Builds the notes URI followed by this draft's guid, "/resources/" and the resource guid.
		return Uri.withAppendedPath(Notes.getNotesUri(), this.guid + "/resources/" + resoruceGuid);
	}

	/**
	 * The same tag names go into both lists, so a freshly loaded draft has equal tag lists.
	 */
	private void loadTags(Context context, String guid) {
		TagHelper helper = new TagHelper(context);
		helper.setProjection(IDENTIFIER_COLUMNS);
		if (helper.selectByGuid(guid)) {
			int index;
			int count = helper.getCount();
			for (index = 0; index < count; index++) {
				String tagName = helper.getIdentifier(index);
				oldTags.add(tagName);
				newTags.add(tagName);
			}
		}
		helper.closeCursor();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// 仅在模板内容有变化时写出
		String changedXml = null;
		// As a side effect, templateName is refreshed from the template. The XML is written when
		// it is blank or differs from templateContent; an unchanged template travels as null.
		if (template != null) {
			templateName = template.getName();
			String xml = template.toXml();
			if (StringUtils.isBlank(xml) || !xml.equals(templateContent)) {
				changedXml = xml;
			}
		}

		parcel.writeString(guid);
		parcel.writeString(notebookGuid);
		parcel.writeString(author);
		parcel.writeString(title);
		parcel.writeString(content);
		parcel.writeString(ntmlContent);
		parcel.writeString(templateName);
		parcel.writeString(changedXml);
		parcel.writeLong(timestamp);
		parcel.writeString(noteDirectory);
		parcel.writeString(contentFilePath);
		parcel.writeString(action);
		parcel.writeInt(mode.ordinal());
		parcel.writeInt(editable ? 1 : 0);
		parcel.writeParcelable(attributes, flags);
		parcel.writeStringList(oldTags);
		parcel.writeStringList(newTags);
		parcel.writeTypedList(oldResources);
		parcel.writeTypedList(newResources);
		parcel.writeParcelable(currentNoteType, flags);
		parcel.writeParcelable(originalNoteType, flags);
	}

	@Override
	public String toString() {
		// Includes fields that are not parcelled, such as svn, template, editScene, mimeEntries
		// and imageOpType.
		StringBuilder sb = new StringBuilder();
		sb.append("Draft [guid=").append(guid);
		sb.append(", notebookGuid=").append(notebookGuid);
		sb.append(", author=").append(author);
		sb.append(", title=").append(title);
		sb.append(", content=").append(content);
		sb.append(", contentFilePath=").append(contentFilePath);
		sb.append(", action=").append(action);
		sb.append(", timestamp=").append(timestamp);
		sb.append(", svn=").append(svn);
		sb.append(", noteDirectory=").append(noteDirectory);
		sb.append(", ntmlContent=").append(ntmlContent);
		sb.append(", templateContent=").append(templateContent);
		sb.append(", mode=").append(mode);
		sb.append(", templateName=").append(templateName);
		sb.append(", template=").append(template);
		sb.append(", isChanged=").append(changed);
		sb.append(", isEditable=").append(editable);
		sb.append(", isEditScene=").append(editScene);
		sb.append(", noteAttributes=").append(attributes);
		sb.append(", oldTags=").append(oldTags);
		sb.append(", newTags=").append(newTags);
		sb.append(", oldResources=").append(oldResources);
		sb.append(", newResources=").append(newResources);
		sb.append(", mimeEntries=").append(mimeEntries);
		sb.append(", imageOpType=").append(imageOpType).append("]");
		return sb.toString();
	}

}
