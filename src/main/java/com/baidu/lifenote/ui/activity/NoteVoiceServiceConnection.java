/*
 * Binds NoteEditActivity to the voice service. On connect the binder is cast to VoiceBinder, the
 * service is stored in voiceService, and a VoiceResultListener that reaches the activity through
 * this connection is registered. Disconnect leaves voiceService as it was.
 */
package com.baidu.lifenote.ui.activity;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.baidu.lifenote.service.VoiceBinder;

class NoteVoiceServiceConnection implements ServiceConnection {
    final NoteEditActivity activity;

    NoteVoiceServiceConnection(NoteEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        activity.voiceService = ((VoiceBinder) binder).getService();
        activity.voiceService.setOnVoiceCallbackListener(new VoiceResultListener(this));
    }
}
