/*
 * Stand-in for the outside sync library (com.baidu.bsfs), written from this project's calls. A
 * Client keeps a local storage (a folder of files or the records of an SQLite database, see
 * StorageDesc) in sync with the user's part of a remote store (a folder on this machine or the
 * store service over HTTP, see FolderStore), in the manner of a version-control working copy:
 *
 *   update  brings the remote changes made since the last sync into the local storage. An entry
 *           changed on both sides is a conflict, decided by the MergeStrategy (1: take the remote
 *           entry, 0: keep the local one). The entries written or deleted locally are returned
 *           and, when a listener is given, handed to it first; a listener that answers false
 *           makes the update fail, and the next update reports those entries again.
 *   commit  sends the local changes made since the last sync (new, changed and deleted entries)
 *           to the remote store. An entry whose remote side has moved on since the last sync is
 *           left for the next update to merge.
 *   delete  deletes an entry (for files also a whole folder) locally; the next commit deletes it
 *           remotely.
 *
 * What was in sync is remembered per remote store in a state file of the local storage. Every
 * operation needs a user and an account token (setUID, setBDUSS), else AuthFailException; cancel()
 * stops a running update or commit at the next entry (an IOException then).
 */
package com.baidu.bsfs;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class Client {

    private final StorageDesc desc;

    private final boolean database;

    private volatile boolean cancelled;

    public Client(StorageDesc config) {
        if (config == null || config.localStorage == null || config.remoteStorage == null) {
            throw new IllegalArgumentException("local and remote storage must be set");
        }
        desc = config;
        if (desc.name != null && (desc.name.equals("database") || desc.name.equals("file")
                || desc.name.equals("files"))) {
            database = desc.name.equals("database");
        } else {
            File local = new File(config.localStorage);
            database = local.isFile() || config.localStorage.endsWith(".db");
        }
    }

    /** Stops the running update or commit at its next entry. */
    public void cancel() {
        cancelled = true;
    }

    public Changed[] update(MergeStrategy merge) throws IOException {
        return update(merge, null, null);
    }

    /** Updates the keys under paths (null: all), leaving out those under except. */
    public synchronized Changed[] update(MergeStrategy merge, String[] paths, String[] except)
            throws IOException {
        return runUpdate(merge, paths, except, null);
    }

    public synchronized void update(MergeStrategy merge, String[] paths, String[] except,
            UpdateListener listener) throws IOException {
        runUpdate(merge, paths, except, listener);
    }

    /** Commits the keys under paths (null: all). */
    public synchronized void commit(String[] paths) throws IOException {
        cancelled = false;
        checkAccount();
        LocalStore local = openLocal();
        try {
            RemoteStore remote = openRemote();
            Map<String, RemoteStore.Item> remoteIndex = remote.list();
            Manifest manifest = Manifest.load(local.stateFile(stateId()));
            KeyFilter filter = new KeyFilter(desc, paths, null);
            Map<String, LocalStore.Info> present = local.scan(filter, manifest);
            TreeSet<String> keys = new TreeSet<String>(present.keySet());
            for (String key : manifest.keys()) {
                if (filter.matches(key)) {
                    keys.add(key);
                }
            }
            for (String key : keys) {
                checkCancelled();
                LocalStore.Info now = present.get(key);
                RemoteStore.Item item = remoteIndex.get(key);
                Manifest.State known = manifest.get(key);
                if (item == null) {
                    // the remote store has never had it (or lost it): treat as never synced
                    known = null;
                }
                String hash = now == null ? null : now.hash;
                boolean changed = known == null ? hash != null
                        : hash == null ? known.hash != null || !item.deleted
                        : !hash.equals(known.hash);
                if (!changed) {
                    continue;
                }
                long base;
                if (known != null) {
                    if (item.version != known.version) {
                        continue;
                    }
                    base = item.version;
                } else if (item == null) {
                    base = 0;
                } else if (item.deleted) {
                    base = item.version;
                } else {
                    if (hash != null && hash.equals(item.hash)) {
                        manifest.put(key, state(item.version, now));
                    }
                    // present on both sides but never synced here: the next update merges it
                    continue;
                }
                try {
                    if (now != null) {
                        byte[] data = local.read(key);
                        if (data == null) {
                            continue;
                        }
                        String sent = Hashes.of(data);
                        long version = remote.write(key, base, sent, data);
                        Manifest.State state = new Manifest.State(version, sent);
                        if (sent.equals(now.hash)) {
                            state.size = now.size;
                            state.mtime = now.mtime;
                        }
                        manifest.put(key, state);
                    } else {
                        if (item != null && !item.deleted) {
                            remote.remove(key, base);
                        }
                        manifest.remove(key);
                    }
                } catch (RemoteStore.ConflictException e) {
                    // changed remotely meanwhile: the next update merges it
                }
            }
            manifest.save();
        } finally {
            local.close();
        }
    }

    /** Deletes the key (or the folder it names) from the local storage. */
    public synchronized void delete(String key) throws IOException {
        LocalStore local = openLocal();
        try {
            local.delete(key);
        } finally {
            local.close();
        }
    }

    /**
     * Brings the sync state in line with a local storage the app has upgraded: the storage must
     * open, and entries of keys it can no longer hold (dropped tables) are forgotten.
     */
    public synchronized void upgradeLocalStorage() throws IOException {
        LocalStore local = openLocal();
        try {
            Manifest manifest = Manifest.load(local.stateFile(stateId()));
            for (String key : new ArrayList<String>(manifest.keys())) {
                if (!local.holds(key)) {
                    manifest.remove(key);
                }
            }
            manifest.save();
        } finally {
            local.close();
        }
    }

    private Changed[] runUpdate(MergeStrategy merge, String[] paths, String[] except,
            UpdateListener listener) throws IOException {
        cancelled = false;
        checkAccount();
        LocalStore local = openLocal();
        try {
            RemoteStore remote = openRemote();
            Map<String, RemoteStore.Item> remoteIndex = remote.list();
            Manifest manifest = Manifest.load(local.stateFile(stateId()));
            KeyFilter filter = new KeyFilter(desc, paths, except);
            Map<String, LocalStore.Info> present = local.scan(filter, manifest);
            List<Changed> changes = new ArrayList<Changed>();
            for (Map.Entry<String, RemoteStore.Item> entry : remoteIndex.entrySet()) {
                String key = entry.getKey();
                if (!filter.matches(key) || !local.holds(key)) {
                    continue;
                }
                checkCancelled();
                RemoteStore.Item item = entry.getValue();
                Manifest.State known = manifest.get(key);
                if (known != null && known.version == item.version) {
                    continue;
                }
                LocalStore.Info now = present.get(key);
                String hash = now == null ? null : now.hash;
                boolean localChanged = known == null ? hash != null
                        : hash == null ? known.hash != null : !hash.equals(known.hash);
                if (item.deleted) {
                    if (now == null) {
                        manifest.remove(key);
                        continue;
                    }
                    if (localChanged && choice(merge, key, null, local.read(key)) != 1) {
                        keepLocal(manifest, key, item, known);
                        continue;
                    }
                    local.delete(key);
                    manifest.remove(key);
                    changes.add(new Changed(key, Changed.DELETE));
                    continue;
                }
                if (hash != null && hash.equals(item.hash)) {
                    // already the same here
                    manifest.put(key, state(item.version, now));
                    changes.add(new Changed(key, known == null ? Changed.INSERT : Changed.UPDATE));
                    continue;
                }
                byte[] data = remote.read(key);
                if (data == null) {
                    continue;
                }
                if (localChanged && choice(merge, key, data, local.read(key)) != 1) {
                    keepLocal(manifest, key, item, known);
                    continue;
                }
                LocalStore.Info written = local.write(key, data);
                manifest.put(key, state(item.version, written));
                changes.add(new Changed(key, now == null ? Changed.INSERT : Changed.UPDATE));
            }
            Changed[] result = changes.toArray(new Changed[changes.size()]);
            if (listener != null && !listener.postUpdate(result)) {
                throw new IOException("the update listener rejected the update");
            }
            manifest.save();
            return result;
        } finally {
            local.close();
        }
    }

    private static int choice(MergeStrategy merge, String key, byte[] remoteData,
            byte[] localData) throws IOException {
        return merge.merge(key, new Entry(text(remoteData)), new Entry(text(localData)));
    }

    /** The local side wins: it counts as changed on top of the remote version. */
    private static void keepLocal(Manifest manifest, String key, RemoteStore.Item item,
            Manifest.State known) {
        manifest.put(key, new Manifest.State(item.version, known == null ? null : known.hash));
    }

    private static Manifest.State state(long version, LocalStore.Info info) {
        Manifest.State state = new Manifest.State(version, info.hash);
        state.size = info.size;
        state.mtime = info.mtime;
        return state;
    }

    private static String text(byte[] data) throws IOException {
        return data == null ? null : new String(data, "UTF-8");
    }

    private void checkCancelled() throws InterruptedIOException {
        if (cancelled) {
            throw new InterruptedIOException("cancelled");
        }
    }

    private void checkAccount() {
        if (desc.uid == null || desc.uid.length() == 0 || desc.bduss == null
                || desc.bduss.length() == 0) {
            throw new AuthFailException("no signed-in account");
        }
    }

    private LocalStore openLocal() throws IOException {
        File local = new File(desc.localStorage);
        return database ? new DatabaseLocalStore(local, desc.tables) : new FileLocalStore(local);
    }

    private RemoteStore openRemote() throws IOException {
        String remote = desc.remoteStorage;
        if (remote.startsWith("http://") || remote.startsWith("https://")) {
            String base = remote.endsWith("/") ? remote.substring(0, remote.length() - 1) : remote;
            return new HttpRemoteStore(base + "/" + URLEncoder.encode(desc.uid, "UTF-8"), desc);
        }
        File folder;
        if (remote.startsWith("file:")) {
            try {
                folder = new File(new URI(remote));
            } catch (Exception e) {
                throw new IOException("bad remote storage " + remote, e);
            }
        } else {
            folder = new File(remote);
        }
        return new FolderStore(new File(folder, URLEncoder.encode(desc.uid, "UTF-8")));
    }

    /** Names the sync state of this remote store and user. */
    private String stateId() throws IOException {
        return Hashes.of((desc.remoteStorage + "\n" + desc.uid).getBytes("UTF-8"))
                .substring(0, 16);
    }
}
