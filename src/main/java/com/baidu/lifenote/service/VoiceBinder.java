/*
 * Binder that hands clients the VoiceService instance it was created with, through getService.
 */
package com.baidu.lifenote.service;

import android.os.Binder;

public class VoiceBinder extends Binder {
    final VoiceService service;

    public VoiceBinder(VoiceService service) {
        this.service = service;
    }

    public VoiceService getService() {
        return service;
    }
}
