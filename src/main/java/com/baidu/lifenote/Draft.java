/*
 * Holds one note being created or edited: its text, title, location attributes, template, tags and
 * resource URIs, plus per-resource lookup bundles keyed by the URI string. The public constructor
 * either loads an existing note through the query helpers (EDIT mode) or generates a new guid and
 * storage path (CREATE mode). hasUnsavedChanges compares the current tags and resources against
 * saved snapshots, together with the dirty flag. save hands the whole object to NoteService as a
 * Parcelable extra and then resets those snapshots, so writeToParcel and the Parcel constructor
 * must keep exactly the same field order.
 */
package com.baidu.lifenote;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.baidu.lifenote.provider.ProviderContract;
import com.baidu.lifenote.service.NoteService;
import com.baidu.lifenote.template.model.TemplateInfo;
import com.baidu.lifenote.type.NoteAttributes;
import com.baidu.lifenote.type.ResourceAttributes;
import com.baidu.lifenote.ui.helper.NoteQueryHelper;
import com.baidu.lifenote.ui.helper.ResourceQueryHelper;
import com.baidu.lifenote.ui.helper.TagQueryHelper;
import com.baidu.lifenote.util.ContentUtils;
import com.baidu.lifenote.util.PreferenceUtil;
import com.baidu.lifenote.util.StorageUtil;
import com.baidu.lifenote.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 笔记草稿
 */
public class Draft implements Parcelable {
    /**
     * 日志
     */
    public static final String TAG = Draft.class.getSimpleName();

    /**
     * 草稿标识
     */
    private String guid;

    /**
     * 笔记本标识
     */
    private String notebookGuid;

    /**
     * 摘要
     */
    private String summary;

    /**
     * 标题
     */
    private String title;

    /**
     * 笔记内容
     */
    private String content;

    /**
     * 地理位置
     */
    private String location;

    /**
     * 模板名称
     */
    private String templateName;

    /**
     * 模板id
     */
    private String templateId;

    /**
     * 模板信息
     */
    private TemplateInfo template;

    /**
     * 更新时间
     */
    private long updated;

    /**
     * 笔记属性
     */
    private NoteAttributes attributes = new NoteAttributes();

    /**
     * 笔记目录
     */
    private String directory;

    /**
     * 笔记文件路径
     */
    private String filePath;

    /**
     * 草稿模式
     */
    private DraftMode mode;

    /**
     * 笔记内容的哈希值
     */
    private String contentHash;

    /**
     * 编辑内容变化
     */
    private boolean dirty = false;

    /**
     * 激活状态
     */
    private boolean active = true;

    /**
     * 锁定内容变化
     */
    private boolean locked = false;

    /**
     * 笔记本地id
     */
    private long localId;

    /**
     * 结果列表
     */
    private List results;

    /**
     * 资源标识映射
     */
    private Bundle resourceStrings = new Bundle();

    /**
     * 资源alt值映射
     */
    private Bundle resourceAlts = new Bundle();

    /**
     * 资源属性集
     */
    private Bundle resourceAttributeMap = new Bundle();

    /**
     * 保存的tag列表
     */
    private List savedTags = new ArrayList();

    /**
     * tag列表
     */
    private List tags = new ArrayList();

    /**
     * 保存的资源列表
     */
    private List savedResources = new ArrayList();

    /**
     * 资源列表
     */
    private List resources = new ArrayList();

    /**
     * A null notebookGuid falls back to the "default_notebook_guid" preference, which may itself
     * be null. When guid is non-null, loadDraft may later overwrite this value with the note's
     * stored notebook. Otherwise a fresh guid and a new note directory are generated, and filePath
     * is that directory joined with the standard note file name.
     */
    public Draft(Context context, String guid, String notebookGuid) {
        this.notebookGuid = notebookGuid;
        if (this.notebookGuid == null) {
            this.notebookGuid = PreferenceUtil.getInstance(context).getString("default_notebook_guid", null);
        }

        if (guid != null) {
            loadDraft(context, guid);
        } else {
            mode = DraftMode.CREATE;
            this.guid = ContentUtils.generateGuid();
            directory = StorageUtil.getNewNoteDirectory();
            this.filePath = this.directory + File.separator + StorageUtil.getNoteFileName();
        }
    }

    /**
     * Rebuilds a draft in the exact order writeToParcel wrote it. Fields that are not parcelled
     * keep their defaults: localId is 0, dirty and locked are false, and template and results are
     * null. The templateId slot holds writeToParcel's tmpTemplateId, so it is null when the
     * template id had not changed.
     */
    Draft(Parcel parcel) {
        guid = parcel.readString();
        notebookGuid = parcel.readString();
        summary = parcel.readString();
        title = parcel.readString();
        content = parcel.readString();
        location = parcel.readString();
        templateName = parcel.readString();
        templateId = parcel.readString();
        updated = parcel.readLong();
        directory = parcel.readString();
        filePath = parcel.readString();
        contentHash = parcel.readString();
        // Relies on DraftMode ordinals, so reordering or inserting enum constants changes how
        // existing parcels decode.
        mode = DraftMode.values()[parcel.readInt()];
        active = parcel.readInt() > 0 ? true : false;
        attributes = parcel.readParcelable(NoteAttributes.class.getClassLoader());

        // readStringList and readTypedList fill an existing list, so the lists must exist before
        // the reads below.
        savedTags = new ArrayList();
        tags = new ArrayList();
        savedResources = new ArrayList();
        resources = new ArrayList();

        resourceStrings = parcel.readBundle();
        resourceAlts = parcel.readBundle();
        resourceAttributeMap = parcel.readBundle(ResourceAttributes.class.getClassLoader());
        parcel.readStringList(savedTags);
        parcel.readStringList(tags);
        parcel.readTypedList((List)savedResources, Uri.CREATOR);
        parcel.readTypedList((List)resources, Uri.CREATOR);
    }

    /**
     * Sends this draft to NoteService for saving, then treats the current state as saved. It
     * copies tags and resources into the saved snapshots, clears the template's modified flag and
     * resets dirty, so hasUnsavedChanges returns false until the next edit.
     */
    public void save(Context context) {
        Intent intent = new Intent("com.baidu.lifenote.action.SAVE_NOTE", null,
                context.getApplicationContext(), NoteService.class);
        intent.putExtra("draft", this);
        context.startService(intent);

        // The snapshot is a copy of the elements rather than a shared reference, so later edits to
        // tags still show up as differences.
        savedTags.clear();
        savedTags.addAll(tags);

        savedResources.clear();
        savedResources.addAll(resources);

        if (template != null) {
            template.setModified(false);
        }

        dirty = false;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getNotebookGuid() {
        return notebookGuid;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Marks the draft dirty; setContent, setLocation and most attribute setters do not, so changes
     * made only through them leave hasUnsavedChanges unchanged.
     */
    public void setTitle(String title) {
        dirty = true;
        this.title = title;
    }

    /**
     * Returns null when there is no content, instead of passing null to
     * ContentUtils.formatContent.
     */
    public CharSequence getFormattedContent() {
        return content != null ? ContentUtils.formatContent(content) : null;
    }

    public String getContent() {
        return this.content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTemplateName() {
        return templateName;
    }

    public String getTemplateId() {
        return templateId;
    }

    public TemplateInfo getTemplate() {
        return template;
    }

    public void setTemplate(TemplateInfo template) {
        this.template = template;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public long getUpdated() {
        return updated;
    }

    public void setUpdated(long updated) {
        dirty = true;
        this.updated = updated;
    }

    public DraftMode getMode() {
        return mode;
    }

    public void setMode(DraftMode mode) {
        this.mode = mode;
    }

    public String getContentHash() {
        return contentHash;
    }

    public void setContentHash(String contentHash) {
        this.contentHash = contentHash;
    }

    /**
     * The title and attributes are not considered: a draft with only a title still counts as
     * empty.
     */
    public boolean isEmpty() {
        return StringUtil.isEmpty(this.content)
                && this.resources.size() <= 0
                && this.tags.size() <= 0
                && this.template == null;
    }

    /**
     * List.equals compares in order, so reordering is a change. For example, savedTags [a, b]
     * against tags [b, a] makes this return true.
     */
    public boolean hasUnsavedChanges() {
        return dirty || (template != null && template.isModified())
                || !tags.equals(savedTags)
                || !resources.equals(savedResources);
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public String getPlaceName() {
        return attributes.getPlaceName();
    }

    /**
     * Unlike the other attribute setters below, this one marks the draft dirty.
     */
    public void setPlaceName(String placeName) {
        dirty = true;
        attributes.setPlaceName(placeName);
    }

    public double getLatitude() {
        return attributes.getLatitude();
    }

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

    public String getCountry() {
        return attributes.getCountry();
    }

    public void setCountry(String country) {
        attributes.setCountry(country);
    }

    public String getRegion() {
        return attributes.getRegion();
    }

    public void setRegion(String region) {
        attributes.setRegion(region);
    }

    public String getWeather() {
        return attributes.getWeather();
    }

    public void setWeather(String weather) {
        attributes.setWeather(weather);
    }

    public String getMood() {
        return attributes.getMood();
    }

    public void setMood(String mood) {
        attributes.setMood(mood);
    }

    public String getTag() {
        return attributes.getTag();
    }

    public void setTag(String tag) {
        attributes.setTag(tag);
    }

    public String getSource() {
        return attributes.getSource();
    }

    /**
     * 获取资源对应的标识
     * @param uri 资源内容标识
     * @return 资源标识
     */
    public String getResourceString(Uri uri) {
        String key = uri.toString();
        return resourceStrings.getString(key);
    }

    /**
     * 设置资源对应的标识
     * @param uri 资源内容标识
     * @param resourceString 资源标识
     */
    public void putResourceString(Uri uri, String resourceString) {
        // The resource bundles are keyed by uri.toString(), so two Uri objects with the same text
        // share one entry.
        String key = uri.toString();
        resourceStrings.putString(key, resourceString);
    }

    /**
     * 获取资源的alt值
     * @param uri 资源内容标识
     * @return alt值
     */
    public String getResourceAlt(Uri uri) {
        String key = uri.toString();
        return resourceAlts.getString(key);
    }

    /**
     * 设置资源的alt值，为null时忽略
     * @param uri 资源内容标识
     * @param alt alt值
     */
    public void putResourceAlt(Uri uri, String alt) {
        // A null alt leaves any existing entry in place rather than clearing it.
        if (alt != null) {
            String key = uri.toString();
            resourceAlts.putString(key, alt);
        }
    }

    /**
     * 获取资源属性结果
     * @param uri 资源内容标识
     * @return 资源属性
     */
    public ResourceAttributes getResourceAttributes(Uri uri) {
        String key = uri.toString();
        return (ResourceAttributes)resourceAttributeMap.getParcelable(key);
    }

    /**
     * 设置资源属性结果
     * @param uri 资源内容标识
     * @param attributes 资源属性
     */
    public void putResourceAttributes(Uri uri, ResourceAttributes attributes) {
        String key = uri.toString();
        resourceAttributeMap.putParcelable(key, attributes);
    }

    /**
     * 获取已保存的资源标识
     * @return 资源标识列表
     */
    public List getSavedResources() {
        // Returns the live snapshot list, not a copy.
        return savedResources;
    }

    /**
     * 获取资源标识
     * @return 资源标识列表
     */
    public List getResources() {
        // Returns the live list; a caller adding or removing items directly changes what
        // hasUnsavedChanges and isEmpty see.
        return resources;
    }

    /**
     * 是否包含资源标识
     * @param uri 资源内容标识
     * @return 是否包含
     */
    public boolean containsResource(Uri uri) {
        return this.resources.contains(uri);
    }

    /**
     * 添加资源标识
     * @param uri 资源内容标识
     */
    public void addResource(Uri uri) {
        // Keeps the list free of duplicates by comparing with Uri.equals.
        if (this.resources.contains(uri) == false) {
            this.resources.add(uri);
        }
    }

    /**
     * 删除资源标识
     * @param uri 资源内容标识
     */
    public void removeResource(Uri uri) {
        // Only the attribute entry is dropped here; the string and alt entries for the URI stay in
        // their bundles.
        if (this.resources.contains(uri)) {
            this.resources.remove(uri);
            resourceAttributeMap.remove(uri.toString());
        }
    }

    /**
     * 查找最后一个可用资源
     * @return 最后一个可用资源
     */
    public Uri findLastValidResource() {
        // Scans from the end and returns the newest URI whose resource string ContentUtils accepts
        // as valid. For example, with [u1, u2, u3] where only u1 is valid, it checks u3, then u2,
        // then returns u1. It returns null for an empty list or when no entry matches.
        int size = resources.size();
        if (size > 0) {
            for (int i = size - 1; i >= 0; i--) {
                Uri uri = (Uri)resources.get(i);
                String resourceString = getResourceString(uri);
                if (ContentUtils.isValidResource(resourceString)) {
                    return uri;
                }
            }
        }
        return null;
    }

    /**
     * 查找最后一个待处理资源
     * @return 最后一个待处理资源
     */
    public Uri findLastPendingResource() {
        // Same backward scan as findLastValidResource, but tests each resource string with
        // ContentUtils.isPendingResource.
        int size = resources.size();
        if (size > 0) {
            for (int i = size - 1; i >= 0; i--) {
                Uri uri = (Uri)resources.get(i);
                String resourceString = getResourceString(uri);
                if (ContentUtils.isPendingResource(resourceString)) {
                    return uri;
                }
            }
        }
        return null;
    }

    /**
     * 获取结果列表
     * @return 结果列表
     */
    public List getResults() {
        return results;
    }

    /**
     * 设置结果列表
     * @param results 结果列表
     */
    public void setResults(List results) {
        this.results = results;
    }

    /**
     * 获取保存的tag列表
     * @return tag列表
     */
    public List getSavedTags() {
        return savedTags;
    }

    /**
     * 获取tag列表
     * @return tag列表
     */
    public List getTags() {
        return tags;
    }

    /**
     * 设置tag列表
     * @param tags tag列表
     */
    public void setTags(List tags) {
        // Copies into the existing list instead of replacing it, so a list previously returned by
        // getTags stays current. A null argument simply clears the tags.
        this.tags.clear();
        if (tags != null) {
            this.tags.addAll(tags);
        }
    }

    /**
     * 添加tag
     * @param tag tag
     */
    public void addTag(String tag) {
        // Ignores a tag that is already present, so the list holds each tag at most once.
        if (tags.contains(tag) == false) {
            tags.add(tag);
        }
    }

    /**
     * Fills the draft from the stored note with this guid, using row 0 of the note query. If the
     * query fails, title, content and attributes keep their defaults, but mode, guid, tags,
     * resources and paths are still set. this.guid must be assigned first because loadResources
     * builds its URIs from the field.
     */
    private void loadDraft(Context context, String guid) {
        mode = DraftMode.EDIT;
        this.guid = guid;

        NoteQueryHelper noteHelper = new NoteQueryHelper(context);
        if (noteHelper.query(guid)) {
            localId = noteHelper.getLocalId(0);
            title = noteHelper.getTitle(0);
            updated = noteHelper.getUpdated(0);
            notebookGuid = noteHelper.getNotebookGuid(0);
            attributes = noteHelper.getAttributes(0);

            // Content is fetched by guid in a separate call, not from the queried row.
            content = noteHelper.getContent(guid);
            templateId = noteHelper.getTemplateId(0);
            if (templateId != null) {
                template = TemplateInfo.fromId(templateId);
            }
        }
        // The helper is closed whether or not the query found the note.
        noteHelper.close();

        // Both loaders add each item to the saved list and the current list, so a freshly loaded
        // draft starts with no unsaved tag or resource changes.
        loadTags(context, guid);
        loadResources(context, guid);

        directory = StorageUtil.getNoteDirectory(guid);
        filePath = directory + File.separator + StorageUtil.getNoteFileName();
    }

    /**
     * For each resource row, it builds a URI by appending "<guid>/resources/<alt>" to the
     * provider's content URI. It adds the URI to both resource lists and records the resource
     * guid, alt and attributes under it. For example, guid g1 and alt a.jpg give the path suffix
     * g1/resources/a.jpg. Unlike addResource, no duplicate check is made.
     */
    private void loadResources(Context context, String noteGuid) {
        ResourceQueryHelper resourceHelper = new ResourceQueryHelper(context);
        if (resourceHelper.query(noteGuid)) {
            int count = resourceHelper.getCount();
            for (int i = 0; i < count; i++) {
                String resourceGuid = resourceHelper.getGuid(i);
                String alt = resourceHelper.getAlt(i);
                ResourceAttributes resourceAttributes = resourceHelper.getAttributes(i);

                Uri uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, guid + "/resources/" + alt);
                savedResources.add(uri);
                resources.add(uri);

                putResourceString(uri, resourceGuid);
                putResourceAlt(uri, alt);
                putResourceAttributes(uri, resourceAttributes);
            }
        }
        resourceHelper.close();
    }

    private void loadTags(Context context, String noteGuid) {
        TagQueryHelper tagHelper = new TagQueryHelper(context);
        // Limits the query to the identifier column, which getIdentifier reads below.
        tagHelper.setProjection(IDENTIFIER_PROJECTION);
        if (tagHelper.query(noteGuid)) {
            int count = tagHelper.getCount();
            for (int i = 0; i < count; i++) {
                String tag = tagHelper.getIdentifier(i);
                savedTags.add(tag);
                tags.add(tag);
            }
        }
        tagHelper.close();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // templateName is refreshed from the template as a side effect. The written template id is
        // null when there is no template, or when the template's id is non-empty and equals the
        // stored templateId. For example, stored "t1" with template t1 writes null, while
        // switching to t2 writes "t2".
        String tmpTemplateId = null;
        if (template != null) {
            templateName = template.getName();
            tmpTemplateId = template.getId();
            // 模板id未变化时不写出
            if (!StringUtil.isEmpty(tmpTemplateId) && tmpTemplateId.equals(templateId)) {
                tmpTemplateId = null;
            }
        }

        dest.writeString(guid);
        dest.writeString(notebookGuid);
        dest.writeString(summary);
        dest.writeString(title);
        dest.writeString(content);
        dest.writeString(location);
        dest.writeString(templateName);
        dest.writeString(tmpTemplateId);
        dest.writeLong(updated);
        dest.writeString(directory);
        dest.writeString(filePath);
        dest.writeString(contentHash);
        // mode must be non-null here; both branches of the public constructor set it.
        dest.writeInt(mode.ordinal());
        dest.writeInt(active ? 1 : 0);
        dest.writeParcelable(attributes, flags);

        dest.writeBundle(resourceStrings);
        dest.writeBundle(resourceAlts);
        dest.writeBundle(resourceAttributeMap);
        dest.writeStringList(savedTags);
        dest.writeStringList(tags);
        dest.writeTypedList(savedResources);
        dest.writeTypedList(resources);
    }

    /**
     * Android looks up this public static field to recreate Draft instances from a Parcel.
     */
    public static final Parcelable.Creator CREATOR = new DraftCreator();

    /**
     * Column list used by loadTags, so only tag identifiers are read.
     */
    private static final String[] IDENTIFIER_PROJECTION = new String[] {
            "identifier"
    };

    /**
     * 草稿模式
     */
    public enum DraftMode {
        /**
         * 无效
         */
        INVALID,

        /**
         * 创建
         */
        CREATE,

        /**
         * 编辑
         */
        EDIT,

        /**
         * 预创建
         */
        PRECREATE,
    }
}
