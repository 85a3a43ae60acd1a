/*
 * Stand-in for the outside sync library (com.baidu.bsfs): the remote store kept in a folder on
 * this machine. A user's part is a folder holding "index.json" (the versions) and "objects/" (the
 * data, one file per key). A lock file guards it against other processes.
 *
 * The same folder can be served over HTTP (StoreHttpHandler), with this protocol below the store
 * URL, <part> being the path of a user's part (for example "file/<uid>"):
 *   GET    <part>/index                        200, {"rev": n, "entries": {key: {"v": n, "h": hash}
 *                                               or {"v": n, "d": true} for a deletion}}
 *   GET    <part>/object?key=K                 200 with the data, 404 when deleted or unknown
 *   PUT    <part>/object?key=K&base=V&hash=H   (data as body) 200 {"v": n}, 409 when K is not at V
 *   DELETE <part>/object?key=K&base=V          200 {"v": n}, 409 when K is not at V
 * Requests must carry the cookie BDUSS (any non-empty token), otherwise 401.
 */
package com.baidu.bsfs;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public final class FolderStore implements RemoteStore {

    /** A reply of serve(). */
    public static final class Reply {
        public final int status;
        public final String contentType;
        public final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private static final Map<String, Object> LOCKS = new HashMap<String, Object>();

    private final File root;

    public FolderStore(File root) {
        this.root = root;
    }

    private Object jvmLock() throws IOException {
        String path = root.getCanonicalPath();
        synchronized (LOCKS) {
            Object lock = LOCKS.get(path);
            if (lock == null) {
                lock = new Object();
                LOCKS.put(path, lock);
            }
            return lock;
        }
    }

    private interface Action<T> {
        T run(Map<String, Item> index, long[] rev) throws IOException;
    }

    /** Runs the action on the index under both locks; a changed rev is written back. */
    private <T> T locked(Action<T> action) throws IOException {
        synchronized (jvmLock()) {
            if (!root.isDirectory() && !root.mkdirs()) {
                throw new IOException("cannot create remote store " + root);
            }
            RandomAccessFile lockFile = new RandomAccessFile(new File(root, ".lock"), "rw");
            try {
                FileLock lock = lockFile.getChannel().lock();
                try {
                    Map<String, Item> index = new TreeMap<String, Item>();
                    long[] rev = new long[] {readIndex(index)};
                    long before = rev[0];
                    T result = action.run(index, rev);
                    if (rev[0] != before) {
                        writeIndex(index, rev[0]);
                    }
                    return result;
                } finally {
                    lock.release();
                }
            } finally {
                lockFile.close();
            }
        }
    }

    private File indexFile() {
        return new File(root, "index.json");
    }

    private long readIndex(Map<String, Item> index) throws IOException {
        File file = indexFile();
        if (!file.isFile()) {
            return 0;
        }
        try {
            JSONObject json = new JSONObject(new String(Files.read(file), "UTF-8"));
            parseIndex(json, index);
            return json.getLong("rev");
        } catch (JSONException e) {
            throw new IOException("unreadable remote index " + file, e);
        }
    }

    static void parseIndex(JSONObject json, Map<String, Item> index) throws JSONException {
        JSONObject entries = json.getJSONObject("entries");
        Iterator<?> keys = entries.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            JSONObject item = entries.getJSONObject(key);
            index.put(key, new Item(item.getLong("v"), item.optString("h", null),
                    item.optBoolean("d", false)));
        }
    }

    private static JSONObject indexJson(Map<String, Item> index, long rev) throws JSONException {
        JSONObject entries = new JSONObject();
        for (Map.Entry<String, Item> entry : index.entrySet()) {
            JSONObject item = new JSONObject();
            item.put("v", entry.getValue().version);
            if (entry.getValue().deleted) {
                item.put("d", true);
            } else {
                item.put("h", entry.getValue().hash);
            }
            entries.put(entry.getKey(), item);
        }
        JSONObject json = new JSONObject();
        json.put("rev", rev);
        json.put("entries", entries);
        return json;
    }

    private void writeIndex(Map<String, Item> index, long rev) throws IOException {
        try {
            Files.writeAtomically(indexFile(), indexJson(index, rev).toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** The data file of a key: each path segment URL-encoded, so any key is one safe path. */
    private File objectFile(String key) throws UnsupportedEncodingException {
        StringBuilder path = new StringBuilder("objects");
        for (String segment : key.split("/", -1)) {
            String encoded = URLEncoder.encode(segment, "UTF-8");
            if (encoded.length() == 0 || encoded.equals(".") || encoded.equals("..")) {
                encoded = encoded.replace(".", "%2E") + "%";
            }
            path.append(File.separatorChar).append(encoded);
        }
        return new File(root, path.toString() + ".data");
    }

    @Override
    public Map<String, Item> list() throws IOException {
        return locked(new Action<Map<String, Item>>() {
            @Override
            public Map<String, Item> run(Map<String, Item> index, long[] rev) {
                return new TreeMap<String, Item>(index);
            }
        });
    }

    @Override
    public byte[] read(final String key) throws IOException {
        return locked(new Action<byte[]>() {
            @Override
            public byte[] run(Map<String, Item> index, long[] rev) throws IOException {
                Item item = index.get(key);
                if (item == null || item.deleted) {
                    return null;
                }
                return Files.read(objectFile(key));
            }
        });
    }

    @Override
    public long write(final String key, final long base, final String hash, final byte[] data)
            throws IOException {
        return locked(new Action<Long>() {
            @Override
            public Long run(Map<String, Item> index, long[] rev) throws IOException {
                Item item = index.get(key);
                if ((item == null ? 0 : item.version) != base) {
                    throw new ConflictException(key);
                }
                Files.writeAtomically(objectFile(key), data);
                rev[0]++;
                index.put(key, new Item(rev[0], hash != null ? hash : Hashes.of(data), false));
                return rev[0];
            }
        });
    }

    @Override
    public long remove(final String key, final long base) throws IOException {
        return locked(new Action<Long>() {
            @Override
            public Long run(Map<String, Item> index, long[] rev) throws IOException {
                Item item = index.get(key);
                if ((item == null ? 0 : item.version) != base) {
                    throw new ConflictException(key);
                }
                objectFile(key).delete();
                rev[0]++;
                index.put(key, new Item(rev[0], null, true));
                return rev[0];
            }
        });
    }

    /**
     * Answers one request of the HTTP protocol above. path is the request path below the store
     * URL ("file/42/index"), query the raw query string, bduss the BDUSS cookie.
     */
    public static Reply serve(File storeRoot, String method, String path, String query,
            String bduss, byte[] body) {
        try {
            if (bduss == null || bduss.length() == 0) {
                return text(401, "sign in first");
            }
            String clean = path == null ? "" : path.replaceAll("^/+|/+$", "");
            int slash = clean.lastIndexOf('/');
            if (slash <= 0) {
                return text(404, "no such resource");
            }
            String part = clean.substring(0, slash);
            for (String segment : part.split("/")) {
                if (segment.length() == 0 || segment.equals(".") || segment.equals("..")) {
                    return text(404, "no such resource");
                }
            }
            FolderStore store = new FolderStore(new File(storeRoot, part));
            String resource = clean.substring(slash + 1);
            Map<String, String> params = parseQuery(query);
            if (resource.equals("index") && "GET".equals(method)) {
                final Map<String, Item> index = store.list();
                long rev = 0;
                for (Item item : index.values()) {
                    rev = Math.max(rev, item.version);
                }
                return new Reply(200, "application/json",
                        indexJson(index, rev).toString().getBytes("UTF-8"));
            }
            if (!resource.equals("object") || params.get("key") == null) {
                return text(404, "no such resource");
            }
            String key = params.get("key");
            try {
                if ("GET".equals(method)) {
                    byte[] data = store.read(key);
                    return data == null ? text(404, "no such key")
                            : new Reply(200, "application/octet-stream", data);
                }
                if ("PUT".equals(method)) {
                    long version = store.write(key, Long.parseLong(params.get("base")),
                            params.get("hash"), body == null ? new byte[0] : body);
                    return version(version);
                }
                if ("DELETE".equals(method)) {
                    return version(store.remove(key, Long.parseLong(params.get("base"))));
                }
            } catch (ConflictException e) {
                return text(409, e.getMessage());
            } catch (NumberFormatException e) {
                return text(400, "bad base version");
            }
            return text(405, "method not allowed");
        } catch (IOException e) {
            return text(500, e.toString());
        } catch (JSONException e) {
            return text(500, e.toString());
        }
    }

    private static Reply version(long version) throws UnsupportedEncodingException {
        return new Reply(200, "application/json",
                ("{\"v\":" + version + "}").getBytes("UTF-8"));
    }

    private static Reply text(int status, String message) {
        try {
            return new Reply(status, "text/plain; charset=utf-8", message.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseQuery(String query)
            throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<String, String>();
        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                params.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return params;
    }
}
