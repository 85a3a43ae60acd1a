/*
 * Reads tag rows from the tags content provider and builds Tag objects from the current cursor.
 * NoteHelper.getTagsByNoteGuid creates one, calls selectByGuid with a note's guid, reads each Tag
 * by position and closes the helper.
 */
package com.baidu.lifenote.helper;

import android.content.Context;
import android.net.Uri;

import com.baidu.lifenote.common.StringUtils;
import com.baidu.lifenote.provider.Tags;
import com.baidu.lifenote.type.Tag;

public class TagHelper extends CursorHelper {
    public static final String TAG = TagHelper.class.getSimpleName();


    /**
     * Points uri at the tags table, which selectByGuid queries.
     */
    public TagHelper(Context context) {
        super(context);
        uri = Tags.getTagsUri();
    }

    @Override
    public String getGroupTitle(int position) {

        return getString(position, "guid");
    }

    public String getIdentifier(int position) {

        return getString(position, "identifier");
    }

    /**
     * Counts as dirty only when the stored value is above zero.
     */
    public boolean isDirty(int position) {

        return getInt(position, "dirty") > 0;
    }

    public long getCreated(int position) {

        return getLong(position, "created");
    }

    @Override
    public long getGroupId(int position) {
        return getLong(position, "svn");
    }

    /**
     * Builds a Tag from the guid, identifier, dirty flag, creation time and svn of one row.
     */
    public Tag getTag(int position) {
        Tag value = new Tag();
        value.setGuid(getGroupTitle(position));
        value.setIdentifier(getIdentifier(position));
        value.setDirty(isDirty(position));
        value.setCreated(getCreated(position));
        value.setSvn(getGroupId(position));
        return value;
    }

    /**
     * Filters to active=1; a non-blank keySource name replaces the URI, and the keySource guid is
     * added as a parenthesised clause before query runs with the sorter's key.
     */
    @Override
    public boolean queryWithSource(Uri uri) {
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
     * 查询：表单视图
     */
    @Override
    public boolean selectByGuid(String guid) {
        // Closes the previous cursor, then matches note_guid against the given guid to list that
        // note's active tags oldest first. Any failure returns false with no cursor, and true
        // needs at least one row.
        closeCursor();

        try {
            String where = new StringBuilder("note_guid").append("=?").append(" AND ")
                    .append("active").append("=1").toString();
            String sortOrder = new StringBuilder("created").append(" ASC ").toString();

            cursor = getProvider().query(uri, null, where, new String[] {
                guid
            }, sortOrder);

        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }

            return false;
        }

        return cursor != null && cursor.moveToFirst() && cursor.getCount() > 0;
    }

}
