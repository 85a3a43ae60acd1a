/*
 * Reads rows from the resources content provider and builds Resource objects with their attributes
 * from the current cursor, one position at a time. NoteHelper creates one per note to list its
 * resources or collect their hashes. It calls selectByGuid with the note's guid and closes the
 * helper afterwards. selectByGuid returns a note's active resources oldest first, while
 * queryWithSource serves list queries filtered by keySource and ordered by sorter.
 */
package com.baidu.lifenote.helper;

import android.content.Context;
import android.net.Uri;

import com.baidu.lifenote.common.StringUtils;
import com.baidu.lifenote.provider.Resources;
import com.baidu.lifenote.type.Resource;
import com.baidu.lifenote.type.ResourceAttributes;

public class ResourceHelper extends CursorHelper {
    public static final String TAG = ResourceHelper.class.getSimpleName();

    /**
     * Points uri at the resources table, which selectByGuid always queries.
     */
    public ResourceHelper(Context context) {
        super(context);
        uri = Resources.getResourcesUri();
    }

    /**
     * The group title is the resource guid, the group key is the filename and the group id is svn;
     * getResource and getResourceAttributes read through these getters.
     */
    @Override
    public String getGroupTitle(int i) {
        return getString(i, "guid");
    }

    public String getNoteGuid(int i) {
        return getString(i, "note_guid");
    }

    @Override
    public String getGroupKey(int i) {
        return getString(i, "filename");
    }

    @Override
    public long getGroupId(int i) {
        return getLong(i, "svn");
    }

    public String getMime(int i) {
        return getString(i, "mime");
    }

    public String getHash(int i) {
        return getString(i, "hash");
    }

    public long getTimestamp(int i) {
        return getLong(i, "timestamp");
    }

    public long getCreated(int i) {
        return getLong(i, "created");
    }

    public int getWidth(int i) {
        return getInt(i, "width");
    }

    public int getHeight(int i) {
        return getInt(i, "height");
    }

    public int getDuration(int i) {
        return getInt(i, "duration");
    }

    /**
     * These flag columns count as true only when greater than zero, so zero and negative stored
     * values read as false.
     */
    public boolean isRecognised(int i) {
        return getInt(i, "recognised") > 0;
    }

    public boolean isDirty(int i) {
        return getInt(i, "dirty") > 0;
    }

    public boolean isCached(int i) {
        return getInt(i, "cached") > 0;
    }

    public double getLatitude(int i) {
        return getDouble(i, "latitude");
    }

    public double getLongitude(int i) {
        return getDouble(i, "longitude");
    }

    public double getAltitude(int i) {
        return getDouble(i, "altitude");
    }

    public String getAddress(int i) {
        return getString(i, "address");
    }

    public String getStreet(int i) {
        return getString(i, "street");
    }

    public String getDistrict(int i) {
        return getString(i, "district");
    }

    public String getCity(int i) {
        return getString(i, "city");
    }

    public String getProvince(int i) {
        return getString(i, "province");
    }

    public String getCountry(int i) {
        return getString(i, "country");
    }

    public String getExtendedParams(int i) {
        return getString(i, "extendedParams");
    }

    /**
     * Collects the size, duration, filename, recognition flag, location and extended parameters
     * from the row at position i.
     */
    public ResourceAttributes getResourceAttributes(int i) {
        ResourceAttributes res = new ResourceAttributes();
        res.setWidth(getWidth(i));
        res.setHeight(getHeight(i));
        res.setDuration(getDuration(i));
        res.setFilename(getGroupKey(i));
        res.setRecognised(isRecognised(i));
        res.setLatitude(getLatitude(i));
        res.setLongitude(getLongitude(i));
        res.setAltitude(getAltitude(i));
        res.setAddress(getAddress(i));
        res.setStreet(getStreet(i));
        res.setDistrict(getDistrict(i));
        res.setCity(getCity(i));
        res.setProvince(getProvince(i));
        res.setCountry(getCountry(i));
        res.setExtendedParams(getExtendedParams(i));
        return res;
    }

    /**
     * Combines identity, owning note, MIME type, timestamps, sync flags and the attribute block of
     * one row, without any further query.
     */
    public Resource getResource(int i) {
        Resource res = new Resource();
        res.setGuid(getGroupTitle(i));
        res.setHash(getHash(i));
        res.setNoteGuid(getNoteGuid(i));
        res.setMime(getMime(i));
        res.setTimestamp(getTimestamp(i));
        res.setCreated(getCreated(i));
        res.setCached(isCached(i));
        res.setDirty(isDirty(i));
        res.setSvn(getGroupId(i));
        res.setAttributes(getResourceAttributes(i));

        return res;
    }

    /**
     * 查询
     */
    @Override
    public boolean queryWithSource(Uri uri) {
        // Builds the same filter as NoteHelper: active=1, optionally redirected to keySource's
        // name parsed as a URI and narrowed by its guid as an extra parenthesised clause. It then
        // hands this to query with the sorter's key.
        StringBuilder where = new StringBuilder("active").append("=1");

        if (keySource != null) {
            String source = keySource.getName();
            if (!StringUtils.isBlank(source))
                uri = Uri.parse(source);

            String session = keySource.getGuid();
            if (session != null)
                where.append(" AND (").append(session).append(')');
        }

        return query(uri, where.toString(), (sorter != null) ? sorter.getSortKey() : null);
    }

    /**
     * 查询：表单视图
     */
    @Override
    public boolean selectByGuid(String guid) {
        // The previous cursor is released even if the new query then fails, in which case false is
        // returned and no cursor is kept.
        closeCursor();

        try {
            // The argument is matched against note_guid, so it must be the owning note's guid and
            // not a resource guid; only active rows are returned, ordered by created ascending.
            String where = new StringBuilder("note_guid").append("=?").append(" AND ")
                    .append("active").append("=1").toString();
            String sortOrder = new StringBuilder("created").append(" ASC ")
                    .toString();

            // A null projection fetches every column, so a projection set on this helper does not
            // narrow this query.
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

        // True only with at least one matching row; the cursor is left on the first row.
        return cursor != null && cursor.moveToFirst() && cursor.getCount() > 0;
    }

}
