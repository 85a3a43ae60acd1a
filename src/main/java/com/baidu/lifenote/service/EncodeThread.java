/*
 * Runs the encoder loop on its own thread. It drains pendingChunks, hands each chunk to
 * encodeForAAC, and polls every 15 ms while the queue is empty. The shared recordingActive flag
 * keeps a second encoder run from starting. The finally block always releases the encoder, closes
 * the writer, clears the flag and calls notifyResult.
 */
package com.baidu.lifenote.service;

class EncodeThread extends Thread {
    final VoiceService service;

    EncodeThread(VoiceService service) {
        super();
        this.service = service;
    }

    @Override
    public void run() {
        // A run already in progress is reported as error code 2, and this thread exits without
        // touching the shared encoder state.
        if (this.service.recordingActive) {
            this.service.reportError(true, 2);
            return;
        }

        try {
            this.service.recordingActive = true;
            this.service.initAacEncoder();
            this.service.startSaveFile();
            this.service.durationSeconds = 0;

            // An interrupt ends the loop in one of two ways: at this check, or by making
            // Thread.sleep throw InterruptedException. Both paths reach the finally block.
            while (!isInterrupted()) {
                if (this.service.pendingChunks != null && !this.service.pendingChunks.isEmpty()) {
                    AudioChunk chunk = (AudioChunk) this.service.pendingChunks.remove(0);
                    if (chunk == null || chunk.data == null || chunk.length == 0) {
                        Thread.sleep(15);
                    } else {
                        this.service.encodeForAAC(chunk.data, chunk.offset,
                                chunk.length, chunk.flag);
                    }
                } else {
                    Thread.sleep(15);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            this.service.releaseAacEncoder();
            if (this.service.audioWriter != null) {
                this.service.audioWriter.close();
            }
            this.service.recordingActive = false;
            this.service.notifyResult();
        }

    }
}
