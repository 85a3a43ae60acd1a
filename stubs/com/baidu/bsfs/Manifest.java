/*
 * Stand-in for the outside sync library (com.baidu.bsfs): what the local storage looked like at
 * its last sync with one remote store. Per key: the remote version it was in sync with, the local
 * content hash then, and for files the size and modification time (to skip re-hashing).
 */
package com.baidu.bsfs;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class Manifest {

    static final class State {
        long version;
        String hash;
        long size = -1;
        long mtime = -1;

        State(long version, String hash) {
            this.version = version;
            this.hash = hash;
        }
    }

    private final File file;

    private final Map<String, State> states = new TreeMap<String, State>();

    private Manifest(File file) {
        this.file = file;
    }

    static Manifest load(File file) throws IOException {
        Manifest manifest = new Manifest(file);
        if (file.isFile()) {
            try {
                JSONObject entries = new JSONObject(new String(Files.read(file), "UTF-8"))
                        .getJSONObject("entries");
                Iterator<?> keys = entries.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    JSONObject item = entries.getJSONObject(key);
                    State state = new State(item.getLong("v"), item.optString("h", null));
                    state.size = item.optLong("s", -1);
                    state.mtime = item.optLong("t", -1);
                    manifest.states.put(key, state);
                }
            } catch (JSONException e) {
                throw new IOException("unreadable sync state " + file, e);
            }
        }
        return manifest;
    }

    State get(String key) {
        return states.get(key);
    }

    void put(String key, State state) {
        states.put(key, state);
    }

    void remove(String key) {
        states.remove(key);
    }

    Set<String> keys() {
        return states.keySet();
    }

    void save() throws IOException {
        try {
            JSONObject entries = new JSONObject();
            for (Map.Entry<String, State> entry : states.entrySet()) {
                State state = entry.getValue();
                JSONObject item = new JSONObject();
                item.put("v", state.version);
                if (state.hash != null) {
                    item.put("h", state.hash);
                }
                if (state.size >= 0) {
                    item.put("s", state.size);
                    item.put("t", state.mtime);
                }
                entries.put(entry.getKey(), item);
            }
            JSONObject root = new JSONObject();
            root.put("format", 1);
            root.put("entries", entries);
            Files.writeAtomically(file, root.toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
