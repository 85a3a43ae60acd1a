/*
 * Binder that just holds the SyncPhotoService it was built with.
 */
package com.baidu.lifenote.service;

import android.os.Binder;

public class LocalBinder extends Binder {
    public LocalBinder(SyncPhotoService service) {
        this.service = service;
    }

    final SyncPhotoService service;
}
