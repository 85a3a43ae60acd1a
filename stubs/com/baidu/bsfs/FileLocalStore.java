/*
 * Stand-in for the outside sync library (com.baidu.bsfs): a local folder of files. Keys are paths
 * relative to the folder with '/' separators; the sync state lives in its ".bsfs" folder.
 */
package com.baidu.bsfs;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

final class FileLocalStore implements LocalStore {

    private static final String STATE_DIR = ".bsfs";

    private final File root;

    FileLocalStore(File root) throws IOException {
        if (!root.isDirectory() && !root.mkdirs()) {
            throw new IOException("local storage " + root + " is not a folder");
        }
        this.root = root;
    }

    @Override
    public Map<String, Info> scan(KeyFilter filter, Manifest manifest) throws IOException {
        Map<String, Info> found = new TreeMap<String, Info>();
        walk(root, "", filter, manifest, found);
        return found;
    }

    private void walk(File dir, String prefix, KeyFilter filter, Manifest manifest,
            Map<String, Info> found) throws IOException {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            String key = prefix + child.getName();
            if (child.isDirectory()) {
                if (!(prefix.length() == 0 && STATE_DIR.equals(child.getName()))) {
                    walk(child, key + "/", filter, manifest, found);
                }
            } else if (child.isFile() && !child.getName().endsWith(".tmp")
                    && filter.matches(key)) {
                found.put(key, info(child, manifest.get(key)));
            }
        }
    }

    private static Info info(File file, Manifest.State known) throws IOException {
        long size = file.length();
        long mtime = file.lastModified();
        String hash;
        if (known != null && known.hash != null && known.size == size && known.mtime == mtime) {
            hash = known.hash;
        } else {
            hash = Hashes.of(file);
        }
        return new Info(hash, size, mtime);
    }

    private File fileOf(String key) throws IOException {
        for (String segment : key.split("/")) {
            if (segment.equals("..")) {
                throw new IOException("key leaves the local storage: " + key);
            }
        }
        return new File(root, key);
    }

    @Override
    public byte[] read(String key) throws IOException {
        File file = fileOf(key);
        return file.isFile() ? Files.read(file) : null;
    }

    @Override
    public Info write(String key, byte[] data) throws IOException {
        File file = fileOf(key);
        Files.writeAtomically(file, data);
        return new Info(Hashes.of(data), file.length(), file.lastModified());
    }

    @Override
    public void delete(String key) throws IOException {
        File file = fileOf(key);
        if (file.isDirectory()) {
            Files.deleteTree(file);
        } else if (file.exists() && !file.delete()) {
            throw new IOException("cannot delete " + file);
        }
    }

    @Override
    public boolean holds(String key) {
        return !key.startsWith(STATE_DIR + "/");
    }

    @Override
    public File stateFile(String stateId) {
        return new File(new File(root, STATE_DIR), stateId + ".json");
    }

    @Override
    public void close() {
    }
}
