/*
 * Feeds the bytes behind a content URI to the service as if they were captured audio. It reads the
 * stream in 1024-byte blocks into onPcmData, then waits until pendingChunks has drained. It then
 * closes the stream and calls stopTask, whether or not reading succeeded.
 */
package com.baidu.lifenote.service;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

class FileFeedThread extends Thread {
    final VoiceService service;
    final Uri uri;

    FileFeedThread(VoiceService service, Uri uri) {
        super();
        this.service = service;
        this.uri = uri;
    }

    @Override
    public void run() {
        InputStream inputStream = null;
        try {
            inputStream = this.service.getContentResolver().openInputStream(this.uri);
            // The same array is reused for every read, so onPcmData must copy anything it keeps
            // before returning, or the next read overwrites it.
            byte[] buffer = new byte[1024];
            // If the resolver returns a null stream, nothing is read and the thread goes straight
            // to the drain wait.
            while (inputStream != null) {
                int bytesRead = inputStream.read(buffer, 0,
                        buffer.length);
                if (bytesRead == -1) {
                    break;
                }
                this.service.onPcmData(buffer, 0, bytesRead);
            }

            // wait until every queued chunk has been consumed
            while (!this.service.pendingChunks.isEmpty()) {
                Thread.sleep(20);
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (InterruptedException e2) {
            e2.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            this.service.stopTask();
        }
    }
}
