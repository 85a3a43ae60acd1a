/*
 * Captures live audio on its own thread with a new AudioRecorder at 16000 Hz, one channel and 16
 * bits per sample, with the service registered as its listener. The loopRunning flag guards
 * against a second capture loop. The thread announces the start with a CallbackData built from the
 * current mode and 1, then calls readFrame until interrupted. It always releases the recorder and
 * clears the flag afterwards.
 */
package com.baidu.lifenote.service;

import com.baidu.lifenote.audio.AudioRecorder;
import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.ui.helper.CallbackData;

class RecordThread extends Thread {
    final VoiceService service;

    RecordThread(VoiceService service) {
        super();
        this.service = service;
    }

    @Override
    public void run() {
        // A loop already running is reported as error code 2, and this thread exits without
        // touching the recorder.
        if (this.service.loopRunning) {
            this.service.reportError(true, 2);
            return;
        }

        try {
            int sampleRate = 16000;
            int channels = 1;
            int bitsPerSample = 16;
            this.service.sampleRate = sampleRate;
            this.service.channels = channels;
            this.service.bitsPerSample = bitsPerSample;
            this.service.loopRunning = true;
            this.service.elapsedMillis = 0;
            this.service.audioSource = new AudioRecorder(
                    sampleRate, bitsPerSample,
                    channels);
            if (this.service.audioSource != null) {
                this.service.audioSource.setListener(this.service);
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                if (this.service.audioSource != null) {
                    CallbackData data = new CallbackData(this.service.mode, 1);
                    this.service.handler.dispatchResult(data);
                    this.service.audioSource.start();
                }

                // Interruption is checked only between readFrame calls.
                while (!isInterrupted()) {
                    this.service.audioSource.readFrame();
                }
            }
        } catch (IllegalStateException e1) {
            if (Config.enabled) {
                e1.printStackTrace();
            }
            this.service.reportError(true, 6);
        } finally {
            if (this.service.audioSource != null) {
                this.service.audioSource.release();
                this.service.audioSource = null;
            }
            this.service.loopRunning = false;
        }
    }
}
