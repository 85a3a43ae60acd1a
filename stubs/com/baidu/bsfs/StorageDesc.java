/*
 * Stand-in for the outside sync library (com.baidu.bsfs), written from this project's calls: what
 * a Client syncs. The description JSON may hold
 *   "name":    "file" (a folder of files) or "database" (the rows of an SQLite file); without it
 *              a local storage that is an existing file or ends in ".db" is a database
 *   "tables":  {"table": "key column", ...} the tables of a database store; without it every table
 *              with a one-column primary key
 *   "include", "except": key patterns, added to the ones set with setInclude / setExcept
 * Keys are file paths relative to the local folder ("notes/ab/cd.dat") or "table/?column=value".
 * A pattern matches a key that equals it, lies under it ("notes" matches "notes/a"), or fits it
 * with '*' standing for any text ("config/*", "tb_*").
 * The remote storage is a folder (a path or a file: URL) or an http(s) URL of the store service
 * (see FolderStore); each user (uid) has a part of it of his own.
 */
package com.baidu.bsfs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StorageDesc {

    String name;

    final Map<String, String> tables = new LinkedHashMap<String, String>();

    final List<String> descInclude = new ArrayList<String>();

    final List<String> descExcept = new ArrayList<String>();

    String localStorage;

    String remoteStorage;

    String uid;

    String bduss;

    String[] include;

    String[] except;

    String deviceId;

    Map<String, String> httpHeaders = Collections.emptyMap();

    private StorageDesc() {
    }

    /** A description from its JSON; null or empty gives the defaults. */
    public static StorageDesc createFromJson(String json) throws JSONException {
        StorageDesc desc = new StorageDesc();
        if (json == null || json.trim().length() == 0) {
            return desc;
        }
        JSONObject object = new JSONObject(json);
        desc.name = object.optString("name", null);
        JSONObject tables = object.optJSONObject("tables");
        if (tables != null) {
            JSONArray names = tables.names();
            for (int i = 0; names != null && i < names.length(); i++) {
                String table = names.getString(i);
                desc.tables.put(table, tables.getString(table));
            }
        }
        addAll(desc.descInclude, object.optJSONArray("include"));
        addAll(desc.descExcept, object.optJSONArray("except"));
        return desc;
    }

    private static void addAll(List<String> list, JSONArray array) throws JSONException {
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getString(i));
        }
    }

    /** A copy with the settings as they are now, for a Client. */
    public StorageDesc getConfig() {
        StorageDesc copy = new StorageDesc();
        copy.name = name;
        copy.tables.putAll(tables);
        copy.descInclude.addAll(descInclude);
        copy.descExcept.addAll(descExcept);
        copy.localStorage = localStorage;
        copy.remoteStorage = remoteStorage;
        copy.uid = uid;
        copy.bduss = bduss;
        copy.include = include == null ? null : include.clone();
        copy.except = except == null ? null : except.clone();
        copy.deviceId = deviceId;
        copy.httpHeaders = new LinkedHashMap<String, String>(httpHeaders);
        return copy;
    }

    public void setLocalStorage(String localStorage) {
        this.localStorage = localStorage;
    }

    public void setRemoteStorage(String remoteStorage) {
        this.remoteStorage = remoteStorage;
    }

    public void setUID(String uid) {
        this.uid = uid;
    }

    /** The account token the remote store checks. */
    public void setBDUSS(String bduss) {
        this.bduss = bduss;
    }

    public void setInclude(String[] include) {
        this.include = include;
    }

    public void setExcept(String[] except) {
        this.except = except;
    }

    public void setDeviceID(String deviceId) {
        this.deviceId = deviceId;
    }

    /** Headers sent with every request to a remote store service; null for none. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void setHttpHeaders(Map headers) {
        this.httpHeaders = headers == null ? Collections.<String, String>emptyMap()
                : new LinkedHashMap<String, String>(headers);
    }

    /** All include patterns (empty: everything). */
    List<String> includes() {
        List<String> all = new ArrayList<String>(descInclude);
        if (include != null) {
            Collections.addAll(all, include);
        }
        return all;
    }

    /** All except patterns. */
    List<String> excepts() {
        List<String> all = new ArrayList<String>(descExcept);
        if (except != null) {
            Collections.addAll(all, except);
        }
        return all;
    }
}
