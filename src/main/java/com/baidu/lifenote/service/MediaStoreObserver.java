/*
 * Watches the external image store and, on each change, looks up the newest image row. If that
 * image was added less than two seconds ago and passes the DCIM checks, its path goes onto the
 * service's pendingPaths queue and processing is scheduled. Images in the public DCIM directory
 * whose path contains "Screenshots" are skipped. The duplicate check and the add run under the
 * pendingPaths lock, which PhotoQueueRunnable and ServiceControlReceiver also take.
 */
package com.baidu.lifenote.service;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore.Images.Media;

import com.baidu.lifenote.common.AppInfoUtil;

import java.io.File;

class MediaStoreObserver extends ContentObserver {
    final SyncPhotoService service;

    public MediaStoreObserver(SyncPhotoService service) {
        super(new Handler());
        this.service = service;
    }

    private String findLatestScreenshot() {
        final String[] PROJECTION = { Media._ID, Media.DATA, Media.DATE_ADDED };
        String path = null;
        int arrayLength = 0;

        // Sorting by _id descending makes the first row the most recently inserted image.
        Cursor cursor = service.contentResolver.query(Media.EXTERNAL_CONTENT_URI, PROJECTION, null,
                null, "_id desc");

        if (cursor == null) {
            return path;
        }

        if (!(cursor.getCount() > 0 && cursor.moveToFirst() && !cursor.isAfterLast())) {
            cursor.close();
            return path;
        }

        // DATE_ADDED is in seconds, so it is scaled to milliseconds. An image added 3 seconds ago
        // is 3000 ms old and is rejected.
        long lFileTime = cursor.getLong(2) * 1000;
        if (System.currentTimeMillis() - lFileTime >= 2000) {
            cursor.close();
            return path;
        }

        path = cursor.getString(1);
        if (path == null) {
            cursor.close();
            return path;
        }

        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

        // indexOf matches the DCIM path anywhere in the file path, not only as a prefix.
        if (path.indexOf(dir.getAbsolutePath()) != -1) {
            if (path.indexOf("Screenshots") == -1) {
                cursor.close();
                return path;
            }
            cursor.close();
            return null;
        }

        // When the volume list is null, any path outside the public DCIM directory is accepted.
        // Otherwise the path must contain some volume's DCIM path, or null is returned.
        File[] storages = AppInfoUtil.getExternalStorageVolumes(service);
        if (storages != null) {
            arrayLength = storages.length;
            for (int i = 0; i < arrayLength; i++) {
                String dcimPath = storages[i] + "/" + Environment.DIRECTORY_DCIM;
                if (path.indexOf(dcimPath) != -1) {
                    cursor.close();
                    return path;
                }
            }
        } else {
            cursor.close();
            return path;
        }

        cursor.close();
        path = null;
        return path;
    }

    @Override
    public void onChange(boolean selfChange) {
        String imagePath = findLatestScreenshot();
        if (imagePath != null) {
            synchronized (service.pendingPaths) {
                // A path already queued is not added again, and processing is not rescheduled for
                // it.
                if (!service.pendingPaths.contains(imagePath)) {
                    service.pendingPaths.add(imagePath);
                    service.scheduleProcessing();
                }
            }
        }
    }// End of onChange
}
