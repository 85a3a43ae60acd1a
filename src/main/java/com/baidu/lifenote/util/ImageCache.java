/*
 * Two-level bitmap cache keyed by a string. The first level is an LRU memory cache of Bitmap
 * objects; the second is an optional disk cache whose entries are stored under the MD5 digest of
 * the key. Reads check memory first and fall back to disk, writes go to both levels, and removals
 * clear both. One lock object guards all disk access and the flag that holds back disk readers
 * while the disk cache is being opened. The ImageCacheParams given to the constructor decide which
 * levels exist and how large they are.
 */
package com.baidu.lifenote.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.baidu.lifenote.common.AppInfoUtil;
import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.DigestUtil;
import com.baidu.lifenote.common.NoteLog;

public final class ImageCache {
    public static final String TAG = ImageCache.class.getSimpleName();

    private DiskCache diskCache;
    private LruCache memoryCache;
    private ImageCacheParams params;
    private final Object lock = new Object();
    /**
     * True while the disk cache is being set up; disk reads and removals wait on lock until
     * initDiskCache clears it and calls notifyAll. It is cleared at once when the disk cache is
     * not opened on creation, so those calls then find diskCache null and return.
     */
    private boolean initialized = true;

    public ImageCache(ImageCacheParams params) {
        initWithParams(params);
    }

    private void initWithParams(ImageCacheParams params) {
        this.params = params;

        if (this.params.memCacheEnabled) {
            memoryCache = new MemoryCache(this, this.params.memCacheSize);
        }

        // With initDiskCacheOnCreate false, the ImageCacheParams default, diskCache stays null, so
        // every disk read, write and removal is skipped.
        if (this.params.initDiskCacheOnCreate) {
            initDiskCache();
        } else {
            initialized = false;
        }
    }

    /**
     * Opens a disk cache only if none is open, disk caching is enabled and a directory is set. In
     * every case it ends by clearing initialized and waking waiting threads, so a failed open
     * still releases them.
     */
    private void initDiskCache() {
        synchronized(lock) {
            if (diskCache == null || diskCache.isClosed()) {
                File cacheDir = params.diskCacheDir;
                if (params.diskCacheEnabled && cacheDir != null) {
                    if (!cacheDir.exists()) {
                        cacheDir.mkdirs();
                    }

                    // Opening is skipped unless free space exceeds diskCacheSize; with the 10 MB
                    // default, a volume with 8 MB free leaves diskCache null.
                    if (AppInfoUtil.getAvailableSpace(cacheDir.getPath()) > params.diskCacheSize) {
                        try {
                            diskCache = DiskCache.open(cacheDir, 1, 1, params.diskCacheSize);
                        } catch (final IOException e) {
                            // Clearing the directory makes later calls of this method skip the
                            // disk cache instead of retrying the failing open.
                            params.diskCacheDir = null;
                            if (Config.enabled) {
                                NoteLog.error(TAG, "initDiskCache - " + e);
                            }
                        }
                    }
                }
            }
            initialized = false;
            lock.notifyAll();
        }
    }

    public void addBitmapToCache(String data, Bitmap bitmap) {
        if (data == null || bitmap == null) {
            return;
        }

        // Add to memory cache
        if (memoryCache != null) {
            // An existing memory entry is kept rather than replaced, so a second bitmap for the
            // same key does not change what memory returns.
            if (memoryCache.get(data) == null) {
                memoryCache.put(data, bitmap);
            }
        }

        // Add to disk cache
        synchronized (lock) {
            if (diskCache != null) {
                final String key = DigestUtil.md5(data);
                OutputStream out = null;
                Editor editor = null;
                try {
                    // The disk entry is written only when none exists for the key.
                    Snapshot snapshot = diskCache.get(key);
                    if (snapshot == null) {
                        editor = diskCache.edit(key);
                        if (editor != null) {
                            out = editor.newOutputStream(0);
                            bitmap.compress(params.compressFormat, params.compressQuality, out);
                            editor.commit();
                            // Nulling editor after commit keeps the finally block from aborting an
                            // entry that is already committed.
                            editor = null;
                            out.close();
                        }
                    } else {
                        // The existing entry is not read, so its stream is closed at once.
                        snapshot.getInputStream(0).close();
                    }
                } catch (final IOException e) {
                    if (Config.enabled) {
                        NoteLog.error(TAG, "addBitmapToCache - " + e);
                    }
                } catch (final Exception e) {
                    if (Config.enabled) {
                        NoteLog.error(TAG, "addBitmapToCache - " + e);
                    }
                } finally {
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {}
                    if (editor != null) {
                        try {
                            editor.abort();
                        } catch (Exception e) {}
                    }
                }
            }
        }
    }

    public Bitmap getBitmap(final String data) {
        if (null == data) {
            return null;
        }

        // A disk hit is returned without being put into the memory cache, so repeated reads of
        // that key keep going to disk.
        Bitmap bitmap = getBitmapFromMemCache(data);
        if (bitmap == null) {
            bitmap = getBitmapFromDiskCache(data);
        }
        return bitmap;
    }

    public Bitmap getBitmapFromMemCache(String data) {
        if (memoryCache != null) {
            final Bitmap memBitmap = (Bitmap) memoryCache.get(data);
            if (memBitmap != null) {
                return memBitmap;
            }
        }
        return null;
    }

    public Bitmap getBitmapFromDiskCache(final String data) {
        Bitmap bitmap = null;
        synchronized (lock) {
            // An interrupt is swallowed and the loop simply waits again while the flag stays true.
            while (initialized) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                }
            }
            if (diskCache != null) {
                final String key = DigestUtil.md5(data);
                InputStream inputStream = null;
                try {
                    // A missing entry leaves inputStream null, and undecodable data makes
                    // decodeStream return null, so both cases return null.
                    final Snapshot snapshot = diskCache.get(key);
                    if (snapshot != null) {
                        inputStream = snapshot.getInputStream(0);
                    }
                    if (null != inputStream) {
                        bitmap = BitmapFactory.decodeStream(inputStream);
                    }
                } catch (final IOException e) {
                    if (Config.enabled) {
                        NoteLog.error(TAG, "getBitmapFromDiskCache - " + e);
                    }
                } finally {
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch (IOException e) {
                    }
                }
            }
            return bitmap;
        }
    }

    public boolean removeBitmap(String data) {
        // Both memory and disk copies are removed.
        boolean removedFromMem = removeBitmapFromMemCache(data);
        boolean removedFromDisk = removeBitmapFromDiskCache(data);
        return removedFromMem || removedFromDisk;
    }

    public boolean removeBitmapFromMemCache(String data) {
        boolean nRet = false;
        if (memoryCache != null && data != null) {
            Bitmap memBitmap = (Bitmap) memoryCache.remove(data);
            if (memBitmap != null) {
                nRet = true;
            }
        }
        return nRet;
    }

    public boolean removeBitmapFromDiskCache(String data) {
        final String key = DigestUtil.md5(data);
        synchronized (lock) {
            while (initialized) { // Wait while disk cache is started from background thread
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                }
            }
            if (diskCache != null) {
                try {
                    return diskCache.remove(key);
                } catch (IOException e) {
                    if (Config.enabled) {
                        NoteLog.error(TAG, "removeBitmapFromDiskCache - " + e);
                    }
                }
            }
            return false;
        }
    }

    /**
     * Empties the memory cache, then, only if a disk cache is open, deletes it and opens a fresh
     * one in the same directory. The flag is raised first and initDiskCache lowers it and notifies
     * any waiting threads.
     */
    public void clearCache() {
        if (memoryCache != null) {
            memoryCache.evictAll();
        }

        synchronized(lock) {
            if (diskCache != null && !diskCache.isClosed()) {
                initialized = true;
                try {
                    diskCache.delete();
                } catch(IOException e) {
                    if (Config.enabled) {
                        NoteLog.error(TAG, "clearCache - " + e);
                    }
                }
                diskCache = null;
                initDiskCache();
            }
        }
    }
}
