/*
 * Reacts to download-finished and sync-finished broadcasts for a ResourceManager. For a finished
 * download it walks the reported items, tells every live registered listener whether each item
 * succeeded, removes the item from the manager's in-progress set, and then asks the manager to
 * start pending downloads. A finished sync only starts pending downloads.
 */
package com.baidu.lifenote.ui.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 下载同步结束的广播接收函数，该接收函数接收到广播后执行下载并回调注册了并未下载的监听器
 */

class DownloadReceiver extends BroadcastReceiver {
    final ResourceManager manager;

    DownloadReceiver(ResourceManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.baidu.lifenote.action.DOWNLOAD_RESOURCE_DONE".equals(action)) {
            // A missing sync_result defaults to 1, so it is treated as a failure and every item
            // gets an error callback.
            int result = intent.getIntExtra("sync_result", 1);
            ArrayList<ResourceManager.DownloadItem> items = intent.getParcelableArrayListExtra("download_items");
            if (result == 0) {
                // With no items nothing is notified and pending downloads are not restarted.
                if (items != null && items.size() > 0) {
                    // Locks downloadingItems and then the manager; listeners run while both are
                    // held, so a callback must not wait on another thread that needs either lock.
                    synchronized (manager.downloadingItems) {
                        for (ResourceManager.DownloadItem item : items) {
                            // The note GUID is handed to listeners as the resource URL and the
                            // file hash as the local path; DownloadWaiter compares against these
                            // same values.
                            String resourceUrl = item.getNoteGuid();
                            String localPath = item.getFileHash();
                            // Items missing either value get no callback and stay in
                            // downloadingItems.
                            if (resourceUrl != null && localPath != null) {
                                // A successful broadcast is still checked item by item: an item
                                // the manager does not report as downloaded gets OnDownloadError.
                                boolean downloaded = manager.isDownloaded(resourceUrl, localPath);
                                synchronized (manager) {
                                    // Listeners are held weakly, so cleared references are
                                    // skipped, not removed.
                                    for (WeakReference<DownloadListener> reference : manager.listeners) {
                                        DownloadListener listener = reference.get();
                                        if (listener != null) {
                                            if (downloaded) {
                                                listener.OnDownloadResource(resourceUrl, localPath, item.getKey());
                                            } else {
                                                listener.OnDownloadError(resourceUrl, localPath, item.getKey());
                                            }
                                        }
                                    }
                                }
                                manager.downloadingItems.remove(item);
                            }
                        }
                    }
                    manager.startPendingDownloads();
                }
            } else {
                // download failed, call the listeners' error callback
                if (items != null && items.size() > 0) {
                    synchronized (manager.downloadingItems) {
                        for (ResourceManager.DownloadItem item : items) {
                            String resourceUrl = item.getNoteGuid();
                            String localPath = item.getFileHash();
                            if (resourceUrl != null && localPath != null) {
                                synchronized (manager) {
                                    for (WeakReference<DownloadListener> reference : manager.listeners) {
                                        DownloadListener listener = reference.get();
                                        if (listener != null) {
                                            listener.OnDownloadError(resourceUrl, localPath, item.getKey());
                                        }
                                    }
                                }
                                manager.downloadingItems.remove(item);
                            }
                        }
                    }
                    manager.startPendingDownloads();
                }
            }
        } else if ("com.baidu.lifenote.action.SYNC_DONE".equals(action)) {
            // A finished sync only starts queued downloads; no listener is called.
            manager.startPendingDownloads();
        }
    }

}
