package com.baidu.lifenote.ui.helper;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.baidu.lifenote.common.FileUtil;
import com.baidu.lifenote.common.ImageUtil;
import com.baidu.lifenote.provider.NoteContentProvider;
import com.baidu.lifenote.service.SyncService;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Note resources: a file that is not local is downloaded through SyncService, and the
 * listeners hear when the download ends.
 */
public class ResourceManager {

    private static ResourceManager instance;

    private Context context;

    /**
     * Items handed to SyncService and not answered yet. DownloadReceiver removes them.
     */
    final List<DownloadItem> downloadingItems = new ArrayList<DownloadItem>();

    /**
     * Items waiting for the running sync to end. Guarded by downloadingItems.
     */
    private final ArrayList<DownloadItem> pendingItems = new ArrayList<DownloadItem>();

    final List<WeakReference<DownloadListener>> listeners =
            new ArrayList<WeakReference<DownloadListener>>();

    final Object downloadLock = new Object();

    public static synchronized ResourceManager getInstance(Context context) {
        if (instance == null) {
            instance = new ResourceManager(context);
        }
        return instance;
    }

    /**
     * SyncService reports DOWNLOAD_RESOURCE_DONE and SYNC_DONE through LocalBroadcastManager, so
     * the receiver is registered there.
     */
    public ResourceManager(Context context) {
        this.context = context.getApplicationContext();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.baidu.lifenote.action.DOWNLOAD_RESOURCE_DONE");
        filter.addAction("com.baidu.lifenote.action.SYNC_DONE");
        LocalBroadcastManager.getInstance(this.context).registerReceiver(new DownloadReceiver(this),
                filter);
    }

    public synchronized void addDownloadListener(DownloadListener listener) {
        for (WeakReference<DownloadListener> reference : listeners) {
            if (reference.get() == listener) {
                return;
            }
        }
        listeners.add(new WeakReference<DownloadListener>(listener));
    }

    public synchronized void removeDownloadListener(DownloadListener listener) {
        Iterator<WeakReference<DownloadListener>> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            DownloadListener l = iterator.next().get();
            if (l == null || l == listener) {
                iterator.remove();
            }
        }
    }

    /**
     * The resource is local when its data file sits in the note folder, where the provider reads
     * it.
     */
    boolean isDownloaded(String guid, String hash) {
        return new File(FileUtil.getDataFilePath(guid, hash)).exists();
    }

    public boolean isLoaded(String guid, String hash) {
        return isDownloaded(guid, hash);
    }

    /**
     * Queues a download of a resource that is not local yet. The listeners hear when it is done.
     */
    public void loadResource(String guid, String hash, int type, ImageUtil.Options options) {
        if (isDownloaded(guid, hash)) {
            return;
        }
        DownloadItem item = new DownloadItem(guid, hash, type);
        synchronized (downloadingItems) {
            if (downloadingItems.contains(item) || pendingItems.contains(item)) {
                return;
            }
            pendingItems.add(item);
        }
        startPendingDownloads();
    }

    /**
     * Returns null while the resource is not local; its download is queued then.
     */
    public Bitmap loadBitmap(String guid, String hash, int type, ImageUtil.Options options) {
        Uri uri = getResourceUri(guid, hash, type);
        return uri != null ? ImageUtil.loadUriBitmap(context, uri, options) : null;
    }

    /**
     * Returns null while the resource is not local; its download is queued then.
     */
    public Uri getResourceUri(String guid, String hash, int type) {
        if (!isDownloaded(guid, hash)) {
            loadResource(guid, hash, type, null);
            return null;
        }
        return NoteContentProvider.getResourceUri(guid, hash);
    }

    /**
     * Blocks until the resource is local or its download has failed.
     */
    public boolean fetchResource(String guid, String hash, int type) {
        DownloadWaiter waiter = new DownloadWaiter(this, guid, hash);
        addDownloadListener(waiter);
        try {
            loadResource(guid, hash, type, null);
            DownloadItem item = new DownloadItem(guid, hash, type);
            while (!isDownloaded(guid, hash)) {
                synchronized (downloadingItems) {
                    if (!downloadingItems.contains(item) && !pendingItems.contains(item)) {
                        break;
                    }
                }
                // DownloadReceiver holds downloadingItems while it wakes waiters, so the wait is
                // bounded instead of being entered under that lock.
                synchronized (downloadLock) {
                    downloadLock.wait(1000);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            removeDownloadListener(waiter);
        }
        return isDownloaded(guid, hash);
    }

    /**
     * Sends the queued items to SyncService, unless a sync is running; SYNC_DONE calls this again.
     */
    void startPendingDownloads() {
        if (SyncService.isSyncing()) {
            return;
        }
        ArrayList<DownloadItem> items;
        synchronized (downloadingItems) {
            if (pendingItems.isEmpty()) {
                return;
            }
            items = new ArrayList<DownloadItem>(pendingItems);
            pendingItems.clear();
            downloadingItems.addAll(items);
        }
        SyncService.downloadNoteResource(context, items);
    }

    /**
     * Drops the downloads that have not been sent yet.
     */
    public void clear() {
        synchronized (downloadingItems) {
            pendingItems.clear();
        }
    }

    /**
     * One resource to download: the note guid, the resource hash and the resource type.
     */
    public static class DownloadItem implements Parcelable {

        public static final Parcelable.Creator<DownloadItem> CREATOR = new DownloadItemCreator();

        private String noteGuid;
        private String fileHash;
        private int type;

        DownloadItem(String noteGuid, String fileHash, int type) {
            this.noteGuid = noteGuid;
            this.fileHash = fileHash;
            this.type = type;
        }

        DownloadItem(Parcel in) {
            noteGuid = in.readString();
            fileHash = in.readString();
            type = in.readInt();
        }

        public String getNoteGuid() {
            return noteGuid;
        }

        public String getFileHash() {
            return fileHash;
        }

        /**
         * The resource type ordinal, passed on to the listeners.
         */
        public int getKey() {
            return type;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof DownloadItem)) {
                return false;
            }
            DownloadItem other = (DownloadItem) o;
            return type == other.type
                    && String.valueOf(noteGuid).equals(String.valueOf(other.noteGuid))
                    && String.valueOf(fileHash).equals(String.valueOf(other.fileHash));
        }

        @Override
        public int hashCode() {
            return (String.valueOf(noteGuid) + "|" + fileHash).hashCode() * 31 + type;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(noteGuid);
            out.writeString(fileHash);
            out.writeInt(type);
        }
    }
}
