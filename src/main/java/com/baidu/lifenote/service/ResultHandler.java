/*
 * Delivers CallbackData results to the service's callbackListener. On the service's mainThread the
 * listener is called at once. On any other thread the data is posted as a what-0 message and
 * delivered from handleMessage on this handler's looper thread.
 */
package com.baidu.lifenote.service;

import android.os.Handler;
import android.os.Message;

import com.baidu.lifenote.ui.helper.CallbackData;

import java.lang.ref.WeakReference;

class ResultHandler extends Handler {
    /**
     * Held weakly so that a queued message does not keep the service alive; once the service is
     * collected, results are dropped.
     */
    private WeakReference serviceRef;

    public ResultHandler(VoiceService service) {
        this.serviceRef = new WeakReference(service);
    }

    public void dispatchResult(CallbackData data) {
        VoiceService service = (VoiceService) this.serviceRef.get();
        if (service == null) {
            return;
        }

        if (Thread.currentThread().equals(service.mainThread)) {
            if (service.callbackListener != null) {
                service.callbackListener.onResult(data);
            }
        } else {
            Message msg = obtainMessage(0, data);
            sendMessage(msg);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        VoiceService service = (VoiceService) serviceRef.get();
        if (service == null) {
            return;
        }

        if (service.callbackListener != null) {
            service.callbackListener.onResult((CallbackData) msg.obj);
        }
    }
}
