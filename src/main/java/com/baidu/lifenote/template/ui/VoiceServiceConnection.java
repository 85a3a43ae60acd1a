/*
 * Binds the voice panel to the voice service. On connection it stores the service on the panel and
 * registers a VoiceEventCallback that reports the service's results back to the same panel.
 */
package com.baidu.lifenote.template.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.baidu.lifenote.service.VoiceBinder;

class VoiceServiceConnection implements ServiceConnection {

    final VoicePanel panel;

    VoiceServiceConnection(VoicePanel panel) {
        this.panel = panel;
    }

    /* (non-Javadoc)
     * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    /* (non-Javadoc)
     * @see android.content.ServiceConnection#onServiceConnected(android.content.ComponentName, android.os.IBinder)
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a VoiceBinder, or this cast throws.
        panel.voiceService = ((VoiceBinder)service).getService();
        panel.voiceService.setOnVoiceCallbackListener(new VoiceEventCallback(this));
    }
}
