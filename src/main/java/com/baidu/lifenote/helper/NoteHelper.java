/*
 * Reads notes from the notes content provider through a cursor and turns rows into Note objects.
 * It pulls in each note's tags, resources, resource bitmaps and parsed content through short-lived
 * TagHelper and ResourceHelper instances and a direct query on the note-contents table. Each query
 * first closes the current cursor, then loads rows filtered to active=1, optionally narrowed and
 * redirected by keySource and ordered by sorter. query loads every matching row in 1024-row pages
 * merged into one cursor. getNotesRange reads a single page through a copy so the caller's cursor
 * stays in place. Row accessors take a position into whichever cursor the last query left.
 */
package com.baidu.lifenote.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.baidu.lifenote.common.ImageUtil;
import com.baidu.lifenote.common.NoteUtils;
import com.baidu.lifenote.common.StringUtils;
import com.baidu.lifenote.provider.NoteContents;
import com.baidu.lifenote.provider.Notes;
import com.baidu.lifenote.template.Template;
import com.baidu.lifenote.type.Note;
import com.baidu.lifenote.type.NoteAttributes;
import com.baidu.lifenote.type.NoteType;
import com.baidu.lifenote.type.Resource;
import com.baidu.lifenote.type.Tag;
import com.baidu.lifenote.xml.NoteHtmlParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 提供对便签快捷操作实现
 */
public class NoteHelper extends CursorHelper {
    public static final String TAG = NoteHelper.class.getSimpleName();

    /**
     * Goes through NoteHelperFactory so that a registered NoteHelperProvider can supply a
     * subclass; otherwise a plain NoteHelper is built.
     */
    public static NoteHelper getNoteHelper(Context context) {
        return NoteHelperFactory.getNoteHelper(context);
    }

    /**
     * Points uri at the notes table; selectByGuid queries it directly and getNotesRange passes it
     * to queryPage unless keySource names another URI.
     */
    public NoteHelper(Context context) {
        super(context);
        uri = Notes.getNotesUri();
    }

    /**
     * Column mapping for the grouping getters: the group title is the note guid, the group key is
     * the title and the group id is svn; getNote and getFullNote depend on this mapping.
     */
    @Override
    public String getGroupTitle(int position) {
        return getString(position, "guid");
    }

    public String getNotebookGuid(int position) {
        return getString(position, "notebook_guid");
    }

    @Override
    public String getGroupKey(int position) {
        return getString(position, "title");
    }

    public String getHash(int position) {
        return getString(position, "hash");
    }

    public int getFlags(int position) {
        return getInt(position, "flags");
    }

    public String getStyle(int position) {
        return getString(position, "style");
    }

    @Override
    public long getGroupId(int position) {
        return getLong(position, "svn");
    }

    /**
     * Any non-zero stored value counts as true, whereas ResourceHelper and TagHelper test for
     * values above zero.
     */
    public boolean isDirty(int position) {
        return getInt(position, "dirty") != 0;
    }

    public boolean isCached(int position) {
        return getInt(position, "cached") != 0;
    }

    public long getCreated(int position) {
        return getLong(position, "created");
    }

    public long getUpdated(int position) {
        return getLong(position, "updated");
    }

    public double getLatitude(int position) {
        return getDouble(position, "latitude");
    }

    public double getLongitude(int position) {
        return getDouble(position, "longitude");
    }

    public double getAltitude(int position) {
        return getDouble(position, "altitude");
    }

    public String getAddress(int position) {
        return getString(position, "address");
    }

    public String getStreet(int position) {
        return getString(position, "street");
    }

    public String getDistrict(int position) {
        return getString(position, "district");
    }

    public String getCity(int position) {
        return getString(position, "city");
    }

    public String getProvince(int position) {
        return getString(position, "province");
    }

    public String getCountry(int position) {
        return getString(position, "country");
    }

    public String getWeather(int position) {
        return getString(position, "weather");
    }

    public String getTemplateName(int position) {
        return getString(position, "templateName");
    }

    public String getTemplate(int position) {
        return getString(position, "template");
    }

    public String getFromApp(int position) {
        return getString(position, "fromApp");
    }

    /**
     * Fills location, weather and source-app metadata from the same row; each getter reads one
     * column at the given position.
     */
    public NoteAttributes getNoteAttributes(int position) {
        NoteAttributes value = new NoteAttributes();
        value.setFromApp(getFromApp(position));
        value.setWeather(getWeather(position));
        value.setLatitude(getLatitude(position));
        value.setLongitude(getLongitude(position));
        value.setAltitude(getAltitude(position));
        value.setAddress(getAddress(position));
        value.setStreet(getStreet(position));
        value.setDistrict(getDistrict(position));
        value.setCity(getCity(position));
        value.setProvince(getProvince(position));
        value.setCountry(getCountry(position));

        return value;
    }

    /**
     * Returns null for a missing or empty type guid without doing a lookup; otherwise it resolves
     * the type through NoteTypeHelper.findByGuid.
     */
    public NoteType getNoteType(int position) {
        String guid = getString(position, "note_type_guid");

        return (TextUtils.isEmpty(guid)) ? null : NoteTypeHelper.findByGuid(context, guid);
    }

    public String getNoteTypeGuid(int position) {
        return getString(position, "note_type_guid");
    }


    /**
     * Copies only the plain columns of one row into a Note; tags, resources, template and content
     * stay unset here and are filled in by getFullNote.
     */
    public Note getNote(int position) {
        Note value = new Note();
        value.setGuid(getGroupTitle(position));
        value.setNotebookGuid(getNotebookGuid(position));
        value.setHash(getHash(position));
        value.setTitle(getGroupKey(position));
        value.setCached(isCached(position));
        value.setDirty(isDirty(position));
        value.setFlags(getFlags(position));
        value.setStyle(getStyle(position));
        value.setCreated(getCreated(position));
        value.setUpdated(getUpdated(position));
        value.setSvn(getGroupId(position));
        value.setAttributes(getNoteAttributes(position));
        value.setNoteType(getNoteType(position));

        return value;
    }

    /**
     * Loads the stored content for a note and runs it through NoteHelperParser conversion; a blank
     * guid, a missing content row or any exception from the query or the parsing yields null, and
     * the exception is only printed.
     */
    public String getContent(String guid) {
        String content = null;

        if (!StringUtils.isBlank(guid)) {
            try {
                content = queryContent(guid);

                if (content != null) {
                    NoteHtmlParser parser = new NoteHtmlParser();

                    content = parser.convertString(content);
                }
            } catch (Exception e) {
                e.printStackTrace();
                content = null;
            }
        }

        return content;
    }

    public CharSequence getFormattedContent(int i) {
        return formatContent(getGroupTitle(i));
    }

    /**
     * Same as getContent, but trailing characters are trimmed through NoteUtils.trimTrailing, and
     * null is kept when there is no content.
     */
    public CharSequence formatContent(String guid) {
        String value = getContent(guid);
        return (value != null) ? NoteUtils.trimTrailing(value) : null;
    }

    /**
     * Returns the note's tags in the created-ascending order that TagHelper.selectByGuid applies.
     * It returns null when the guid is blank or no active tag row matches. For a non-blank guid
     * the temporary helper is closed before returning.
     */
    public List getTagsByNoteGuid(String guid) {
        List value = null;

        if (!StringUtils.isBlank(guid)) {
            TagHelper helper = createTagHelper();
            helper.setProjection(null);

            if (helper.selectByGuid(guid)) {
                int count = helper.getCount();
                if (count > 0) {
                    value = new ArrayList();

                    for (int i = 0; i < count; i++) {
                        Tag tag = helper.getTag(i);
                        if (tag != null)
                            value.add(tag);
                    }
                }
            }

            helper.close();
        }

        return value;
    }

    /**
     * Follows the same pattern for resources: null for a blank guid or when no active row matches,
     * otherwise a list ordered by created ascending as ResourceHelper.selectByGuid sorts it.
     */
    public List getResourcesByNoteGuid(String guid) {
        List value = null;

        if (!StringUtils.isBlank(guid)) {
            ResourceHelper helper = createResourceHelper();
            helper.setProjection(null);

            if (helper.selectByGuid(guid)) {
                int count = helper.getCount();
                value = new ArrayList();

                for (int i = 0; i < count; i++) {
                    Resource resource = helper.getResource(i);
                    if (resource != null)
                        value.add(resource);
                }
            }

            helper.close();
        }

        return value;
    }

    @SuppressWarnings("unchecked")
    public Map getResourceBitmaps(int i) {
        return getResourceBitmapMap(getGroupTitle(i));
    }

    /**
     * Maps each resource hash to its decoded bitmap, and the LinkedHashMap keeps the cursor's
     * created-ascending order. Rows with a null hash or an undecodable image are skipped. A
     * repeated hash replaces the earlier bitmap but keeps its first position. Null comes back for
     * a blank guid or when no resource row matches.
     */
    @SuppressWarnings("unchecked")
    public Map getResourceBitmapMap(String guid) {
        Map value = null;

        if (!StringUtils.isBlank(guid)) {
            ResourceHelper helper = createResourceHelper();
            helper.setProjection(new String[] {
                "hash"
            });

            if (helper.selectByGuid(guid)) {
                int count = helper.getCount();

                value = new LinkedHashMap();

                for (int i = 0; i < count; i++) {
                    String hash = helper.getHash(i);
                    if (hash != null) {
                        Bitmap bitmap = loadResourceBitmap(guid, hash);
                        if (bitmap != null)
                            value.put(hash, bitmap);
                    }
                }
            }

            helper.close();
        }

        return value;
    }

    /**
     * 加载资源图片
     */
    public Bitmap loadResourceBitmap(String guid, String hash) {
        Bitmap bitmap = null;

        if (!StringUtils.isBlank(guid) && !StringUtils.isBlank(hash)) {
            // Example: guid "g1" and hash "h1" append "g1/resources/h1" to the notes URI, and
            // ImageUtil.decodeUri reads the image from there; either argument being blank gives
            // null.
            String s = new StringBuilder(guid).append("/resources/").append(hash).toString();
            bitmap = ImageUtil.decodeUri(context, Uri.withAppendedPath(uri, s));
        }

        return bitmap;
    }


    /**
     * 获得完整的便签信息
     */
    public Note getFullNote(int position) {
        // Starts from the plain row fields, then runs separate tag, resource and content queries
        // for this note, so each call costs several provider round trips.
        Note note = getNote(position);

        // The template column holds XML; when it is null, neither the template nor the template
        // name is set.
        String template = getTemplate(position);
        if (template != null) {
            note.setTemplate(Template.fromXml(template));
            note.setTemplateName(getTemplateName(position));
        }

        String guid = note.getGuid();

        // 设置标签和相应图片资源
        note.setTags(getTagsByNoteGuid(guid));
        note.setResources(getResourcesByNoteGuid(guid));

        // 设置内容
        String content = getContent(guid);
        // A note with flag one set whose content came back blank gets a fixed message asking to
        // retry later in place of its content.
        boolean isRepairNote = NoteUtils.isFlagOneSet(note.getFlags());
        if (isRepairNote && StringUtils.isBlank(content) && context != null) {
            content = "同步资源有问题，请稍候再试!";
        }
        note.setContent(content);

        // If isClosed() reports this helper closed once the note is assembled, the note is
        // discarded and null returned.
        return isClosed() ? null : note;
    }

    /**
     * 查询：view to search
     */
    @Override
    public boolean queryWithSource(Uri uri) {
        // The base filter is active=1. A non-blank keySource name replaces the target URI, and a
        // non-null keySource guid is ANDed in as a parenthesised clause; for example "x=1" gives
        // "active=1 AND (x=1)". The sorter's key, if any, becomes the sort order.
        StringBuilder sb = new StringBuilder("active").append("=1");

        if (keySource != null) {
            String uriString = keySource.getName();
            if (!StringUtils.isBlank(uriString))
                uri = Uri.parse(uriString);

            String where = keySource.getGuid();
            if (where != null)
                sb.append(" AND (").append(where).append(')');
        }

        return query(uri, sb.toString(), (sorter != null) ? sorter.getSortKey() : null);
    }

    /**
     * 查询: view all notes
     */
    @Override
    public boolean query(Uri uri, String selection, String sortOrder) {
        // Releases the previous cursor first, so that a new query never leaves the old result open
        // alongside it.
        closeCursor();

        try {
            cursor = queryAllPages(uri, getProjection(), selection, null, sortOrder);
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }

            return false;
        }

        // True only when a cursor exists and holds at least one row; the cursor is left on its
        // first row.
        return (cursor != null && cursor.moveToFirst()) && cursor.getCount() > 0;
    }

    /**
     * 查询：表单视图
     */
    @Override
    public boolean selectByGuid(String guid) {
        // The old cursor is closed even for a blank guid, which then returns false with no result
        // readable. Otherwise it queries every column of the active note with that guid.
        closeCursor();

        boolean result = false;

        if (!StringUtils.isBlank(guid)) {
            try {
                String where = new StringBuilder("guid").append("=? AND ").append("active")
                        .append("=1").toString();

                cursor = getProvider().query(uri, null, where, new String[] {
                    guid
                }, null);
            } catch (Exception e) {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }

                return result;
            }

            result = ((cursor != null && cursor.moveToFirst()) && cursor.getCount() > 0);
        }

        return result;
    }

    /**
     * 获得指定范围的所有便签
     */

    public List getNotesRange(int offset, int limit) {
        // Returns full notes for one window of the current result, or null when the window is
        // empty or the page query finds nothing.
        List list = null;
        // total is the row count of this helper's current cursor, so a query must have run before
        // this is called.
        int total = getCount();
        if (offset >= 0 && offset < total) {
            // Clamps the window to the rows that are left. With total 10, offset 8 and limit 5,
            // count is 2. An offset outside 0..total-1 or a non-positive limit gives null.
            int count = (offset + limit > total) ? total - offset : limit;
            if (count > 0) {
                // A copy with the same keySource and sorter runs the page query, so this helper's
                // own cursor, which queryPage would close, stays intact.
                NoteHelper helper = createCopy();
                if (helper.queryPage(uri, null, offset, count)) {
                    list = new ArrayList();

                    // Each row becomes a full note, so every row costs its own tag, resource and
                    // content queries.
                    for (int j = 0; j < helper.getCount(); j++)
                        list.add(helper.getFullNote(j));
                }
                helper.close();
            }
        }

        return list;
    }

    /**
     * 分批查询所有便签（每批 1024 条）并合并结果
     */
    private final Cursor queryAllPages(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // Reads the result in pages of up to 1024 rows through limit and offset query parameters,
        // and collects each non-null page cursor in result.
        ArrayList result = new ArrayList();
        Cursor cursor;
        Uri pageUri;
        // offset grows by the size of the page just read. The loop ends on a null page or on any
        // page that is not exactly 1024 rows. Example: 2500 matching rows are read as 1024, 1024
        // and 452. With exactly 2048 rows, a third, empty page is read and kept before the loop
        // stops.
        for (int offset = 0;; offset += cursor.getCount()) {
            // The first page carries only the limit parameter; later pages add the offset.
            if (offset == 0) {
                pageUri = uri.buildUpon()
                        .appendQueryParameter("limit", Integer.toString(1024))
                        .build();
            } else {
                pageUri = uri
                        .buildUpon()
                        .appendQueryParameter("limit",
                            Integer.toString(1024))
                        .appendQueryParameter("offset", Integer.toString(offset)).build();
            }

            try {
                cursor = getProvider().query(pageUri, projection, selection, selectionArgs, sortOrder);
            } catch (RuntimeException e) {
                // A provider failure closes every page gathered so far before rethrowing, so
                // already-open cursors are not leaked.
                for (Object c : result)
                    ((Cursor) c).close();
                throw e;
            }

            if (cursor != null)
                result.add(cursor);

            try {
                // If the thread was interrupted, every gathered page is closed and cursor set to
                // null, which ends the loop and makes the method return null.
                if (Thread.interrupted()) {
                    throw new Exception("break");
                }
            } catch (Exception e) {
                if (!result.isEmpty()) {
                    Iterator iterator = result.iterator();
                    while (iterator.hasNext()) {
                        cursor = (Cursor) iterator.next();
                        if (cursor != null && !cursor.isClosed())
                            cursor.close();
                    }

                    result.clear();
                }

                cursor = null;
            }

            if (cursor == null || cursor.getCount() != 1024)
                break;
        }

        // When more than one page was gathered, they are stitched into one MergeCursor in read
        // order; otherwise the last cursor read is returned as is.
        if (result.size() > 1) {
            Cursor cursors[] = new Cursor[result.size()];
            cursors = (Cursor[]) result.toArray(cursors);

            cursor = new MergeCursor(cursors);
        }

        return cursor;
    }

    /**
     * 分页查询便签信息
     */
    private boolean queryPage(Uri uri, String[] projection, int offset, int limit) {
        // Applies the same active, keySource and sorter filtering as queryWithSource, but asks the
        // provider for one window through limit and offset parameters; offset 0 omits the offset
        // parameter. The result is left in this helper's cursor.
        closeCursor();

        StringBuilder sb = new StringBuilder("active").append("=1");

        if (keySource != null) {
            String uriString = keySource.getName();
            if (!StringUtils.isBlank(uriString))
                uri = Uri.parse(uriString);

            String where = keySource.getGuid();
            if (where != null)
                sb.append(" AND (").append(where).append(')');
        }

        String sortOrder = (sorter != null) ? sorter.getSortKey() : null;

        if (offset == 0) {
            uri = uri.buildUpon().appendQueryParameter("limit", Integer.toString(limit)).build();
        } else {
            uri = uri.buildUpon().appendQueryParameter("limit", Integer.toString(limit))
                    .appendQueryParameter("offset", Integer.toString(offset)).build();
        }

        boolean result = false;

        try {
            cursor = getProvider().query(uri, projection, sb.toString(), null, sortOrder);
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }

            return result;
        }

        result = (cursor != null && cursor.moveToFirst()) && cursor.getCount() > 0;

        return result;
    }

    /**
     * Built through the factory so that a registered provider's subclass is used; sharing
     * keySource and sorter keeps the copy's filter, URI override and ordering the same as this
     * helper's.
     */
    protected NoteHelper createCopy() {
        NoteHelper helper = NoteHelper.getNoteHelper(context);

        helper.setKeySource(keySource);
        helper.setSorter(sorter);

        return helper;
    }

    private TagHelper createTagHelper() {
        return new TagHelper(context);
    }

    private ResourceHelper createResourceHelper() {
        return new ResourceHelper(context);
    }

    /**
     * Reads the content column of the first NoteContents row whose note_guid matches, and closes
     * the cursor afterwards. It returns null when the guid is blank or nothing matches. Provider
     * exceptions are not caught here; when called from getContent, they are caught there.
     */
    protected String queryContent(String guid) {
        String content = null;

        if (!StringUtils.isBlank(guid)) {
            Uri uri = NoteContents.getContentsUri();
            String selection = new StringBuilder("note_guid").append("=?").toString();

            Cursor cursor = getProvider().query(uri, new String[] {
                "content"
            }, selection, new String[] {
                guid
            }, null);

            if (cursor != null) {
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex("content");
                    content = cursor.getString(index);
                }

                cursor.close();
            }
        }

        return content;
    }

}
