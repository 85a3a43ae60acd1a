/*
 * Handles each message's Intent with SyncService.onHandleIntent on the given looper's thread. It
 * then calls stopSelf with arg1 as the start id, so the service stops only after its latest start
 * has been handled.
 */
package com.baidu.lifenote.service;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class ServiceHandler extends Handler {
    final SyncService service;

    public ServiceHandler(SyncService service, Looper looper) {
        super(looper);
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        Intent intent = (Intent) msg.obj;
        service.onHandleIntent(intent);
        service.stopSelf(msg.arg1);
    }
}
