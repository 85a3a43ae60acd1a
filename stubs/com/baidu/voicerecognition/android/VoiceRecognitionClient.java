/*
 * Stand-in for the outside speech-recognition library (com.baidu.voicerecognition.android),
 * written from this project's calls. It takes the audio from the microphone (16-bit mono PCM at
 * the configured sample rate) and reports the recognition states to the listener on the main
 * thread, but recognises no words:
 *   0      recognition started
 *   11     a block of recorded PCM (byte[])
 *   5      recognition finished; the result list is empty
 *   61440  recognition cancelled (releaseInstance while running)
 * A configuration with text instead of audio is started and finished at once. A recorder that
 * fails while reading is reported through onError with ERROR_RECORDER.
 */
package com.baidu.voicerecognition.android;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class VoiceRecognitionClient {

    public interface VoiceClientStatusChangeListener {

        void onClientStatusChange(int status, Object obj);

        void onError(int status, int obj);

        void onNetworkStatusChange(int status, Object obj);
    }

    public static final int CLIENT_STATUS_START_RECORDING = 0;

    public static final int CLIENT_STATUS_FINISH = 5;

    public static final int CLIENT_STATUS_AUDIO_DATA = 11;

    public static final int CLIENT_STATUS_USER_CANCELED = 61440;

    /** startVoiceRecognition: started. */
    public static final int START_WORK_RESULT_WORKING = 0;

    /** startVoiceRecognition: a recognition is already running. */
    public static final int START_WORK_RESULT_BUSY = 1;

    /** startVoiceRecognition: the microphone cannot be opened. */
    public static final int START_WORK_RESULT_NO_RECORDER = 3;

    /** onError status of a failure while recording. */
    public static final int ERROR_STATUS_RECORDER = 2;

    /** onError code of a failure while recording. */
    public static final int ERROR_RECORDER = 0x50001;

    private static VoiceRecognitionClient instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Session session;

    private VoiceRecognitionClient(Context context) {
    }

    public static synchronized VoiceRecognitionClient getInstance(Context context) {
        if (instance == null) {
            instance = new VoiceRecognitionClient(context);
        }
        return instance;
    }

    /** Cancels a running recognition and drops the shared client. */
    public static synchronized void releaseInstance() {
        if (instance != null) {
            Session running = instance.currentSession();
            if (running != null) {
                running.finish(true);
            }
            instance = null;
        }
    }

    /** True while the microphone is being read. */
    public synchronized boolean isRecording() {
        return session != null && session.recording;
    }

    public synchronized int startVoiceRecognition(VoiceClientStatusChangeListener listener,
            VoiceRecognitionConfig config) {
        if (session != null && !session.finished) {
            return START_WORK_RESULT_BUSY;
        }
        if (config.text != null) {
            Session textSession = new Session(listener, null);
            session = textSession;
            textSession.post(CLIENT_STATUS_START_RECORDING, null);
            textSession.finish(false);
            return START_WORK_RESULT_WORKING;
        }
        int rate = config.sampleRate;
        int minSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // a tenth of a second per block, and never less than the recorder needs
        int blockSize = Math.max(rate / 10 * 2, minSize > 0 ? minSize : 0);
        AudioRecord recorder;
        try {
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, rate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, blockSize * 2);
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                recorder.release();
                return START_WORK_RESULT_NO_RECORDER;
            }
            recorder.startRecording();
            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                recorder.release();
                return START_WORK_RESULT_NO_RECORDER;
            }
        } catch (RuntimeException e) {
            return START_WORK_RESULT_NO_RECORDER;
        }
        Session audioSession = new Session(listener, recorder);
        session = audioSession;
        audioSession.post(CLIENT_STATUS_START_RECORDING, null);
        audioSession.startReading(blockSize, rate);
        return START_WORK_RESULT_WORKING;
    }

    /** Ends the speech: recording stops and the (empty) result is reported with status 5. */
    public void stopVoiceRecognition() {
        Session running = currentSession();
        if (running != null) {
            running.stopReading();
        }
    }

    /** Stops the microphone; the recognition then finishes as with stopVoiceRecognition. */
    public void stopRecording() {
        Session running = currentSession();
        if (running != null) {
            running.stopReading();
        }
    }

    private synchronized Session currentSession() {
        return session;
    }

    /** One recognition: the recorder thread and the reports it makes. */
    private final class Session implements Runnable {

        final VoiceClientStatusChangeListener listener;

        final AudioRecord recorder;

        volatile boolean recording;

        volatile boolean stopRequested;

        boolean finished;

        private int blockSize;

        private int bytesPerSecond;

        private Thread thread;

        Session(VoiceClientStatusChangeListener listener, AudioRecord recorder) {
            this.listener = listener;
            this.recorder = recorder;
        }

        void startReading(int blockSize, int sampleRate) {
            this.blockSize = blockSize;
            this.bytesPerSecond = sampleRate * 2;
            recording = true;
            thread = new Thread(this, "VoiceRecognition");
            thread.start();
        }

        void stopReading() {
            stopRequested = true;
            if (thread == null) {
                finish(false);
            }
        }

        @Override
        public void run() {
            byte[] buffer = new byte[blockSize];
            boolean failed = false;
            long started = System.currentTimeMillis();
            long total = 0;
            while (!stopRequested) {
                int read = recorder.read(buffer, 0, buffer.length);
                if (read < 0) {
                    failed = true;
                    break;
                }
                if (read > 0) {
                    byte[] block = new byte[read];
                    System.arraycopy(buffer, 0, block, 0, read);
                    post(CLIENT_STATUS_AUDIO_DATA, block);
                    total += read;
                }
                // the audio comes at its own pace, even from a recorder that does not block
                long ahead = total * 1000 / bytesPerSecond - (System.currentTimeMillis() - started);
                if (ahead > 0) {
                    try {
                        Thread.sleep(ahead);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
            recording = false;
            try {
                recorder.stop();
            } catch (IllegalStateException e) {
                // already stopped
            }
            recorder.release();
            if (failed) {
                synchronized (VoiceRecognitionClient.this) {
                    if (finished) {
                        return;
                    }
                    finished = true;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(ERROR_STATUS_RECORDER, ERROR_RECORDER);
                    }
                });
            } else {
                finish(false);
            }
        }

        /** Reports the end once: 61440 when cancelled, otherwise 5 with no words. */
        void finish(boolean cancel) {
            stopRequested = true;
            synchronized (VoiceRecognitionClient.this) {
                if (finished) {
                    return;
                }
                finished = true;
            }
            if (cancel) {
                post(CLIENT_STATUS_USER_CANCELED, null);
            } else {
                post(CLIENT_STATUS_FINISH, new ArrayList<String>());
            }
        }

        void post(final int status, final Object obj) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onClientStatusChange(status, obj);
                }
            });
        }
    }
}
