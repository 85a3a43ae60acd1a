/*
 * Records or reads speech audio, drives a voice recognition client and reports progress, results
 * and errors through a ResultHandler. setAction picks the task from the intent's mode: 1 starts
 * live recognition, 2 recognizes supplied text, 3 starts a RecordThread loop and 4 feeds an audio
 * file. PCM data reaching onPcmData is cut into fixed-size AudioChunk objects on pendingChunks,
 * and these can be AAC-encoded into a file opened by startSaveFile. Recognizer output flows
 * through handleRecognizerResults into resultText and at most five keywords, which notifyResult
 * dispatches unless the task was cancelled.
 */
package com.baidu.lifenote.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;

import com.baidu.lifenote.audio.AACEncoder;
import com.baidu.lifenote.audio.AudioRecorder;
import com.baidu.lifenote.audio.RecordDataListener;
import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.NetworkUtil;
import com.baidu.lifenote.common.NetworkUtil.NetworkType;
import com.baidu.lifenote.common.NoteLog;
import com.baidu.lifenote.ui.helper.CallbackData;
import com.baidu.lifenote.util.IOErrorListener;
import com.baidu.lifenote.util.PreferenceStore;
import com.baidu.lifenote.util.SafeFileWriter;
import com.baidu.lifenote.util.ServerConfig;
import com.baidu.lifenote.util.StorageUtils;
import com.baidu.voicerecognition.android.VoiceRecognitionClient;
import com.baidu.voicerecognition.android.VoiceRecognitionConfig;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoiceService extends Service implements RecordDataListener, IOErrorListener {

    /**
     * Accepts only 8000 or 16000 Hz, one channel and 16 bits per sample. For example, 44100 Hz
     * stereo returns false.
     */
    public static boolean supportAudioFormat(int sampleRate, int channels, int bitspersample) {
        if ((sampleRate != 16000 && sampleRate != 8000)
                || channels != 1 || bitspersample != 16) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The 4096-byte chunk size applies only until startRecording recomputes it from the audio
     * format.
     */
    public VoiceService() {
        pcmBuffer = null;
        bufferSize = 4096;
        bufferFilled = 0;
        recognizing = false;
        recordingActive = false;
        loopRunning = false;
        cancelled = false;
        recognitionListener = new VoiceStatusListener(this);
        binder = new VoiceBinder(this);
    }

    public void setOnVoiceCallbackListener(ResultListener listener) {
        callbackListener = listener;
    }

    /**
     * A null intent or an unrecognized action does nothing. For START_TASK, cancelled is cleared
     * first so an earlier cancel cannot suppress the new result. The mode extra defaults to 1, and
     * a value outside 1 to 4 starts no task.
     */
    public void setAction(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if ("com.baidu.lifenote.action.CANCEL_TASK".equals(action)) {
            cancelTask();
        } else if ("com.baidu.lifenote.action.STOP_TASK".equals(action)) {
            stopTask();
        } else if ("com.baidu.lifenote.action.START_TASK".equals(action)) {
            cancelled = false;
            mode = intent.getIntExtra("mode", 1);
            switch (mode) {
            case 1:
                startTask(intent);
                break;
            case 2:
                startTextTask(intent);
                break;
            case 3:
                startLoopTask();
                break;
            case 4:
                startFileTask(intent);
                break;
            default:
                break;
            }
        }
    }

    /**
     * While recognition or client recording is already active, it stops everything and reports
     * error 2. A zero return from initVoiceClient resets the text, the change flag and the keyword
     * list. A non-zero return reports error 1 without stopping and starts the loop task, which
     * sets mode 3. Recording starts in both cases, sized from the sample rate initVoiceClient
     * chose.
     */
    private void startTask(Intent intent) {
        if (recognizing || recognitionClient.isRecording()) {
            reportError(true, 2);
            return;
        }
        int success = initVoiceClient(this, null);
        if (success == 0) {
            resultText = "";
            resultChanged = false;
            keywords = new ArrayList<String>(5);
        } else {

            reportError(false, 1);
            startLoopTask();
        }
        startRecording();

    }

    /**
     * Uses the same busy check as startTask. The intent's voice_text, or an empty string when it
     * is absent, goes to the recognizer as text. A failed start stops everything and reports error
     * 1, and no recording thread is started here.
     */
    private void startTextTask(Intent intent) {
        if (recognizing || recognitionClient.isRecording()) {
            reportError(true, 2);
            return;
        }
        String heardText = intent.getStringExtra("voice_text");
        if (heardText == null) {
            heardText = "";
        }

        int success = initVoiceClient(this, heardText);
        if (success != 0) {
            reportError(true, 1);
        }
    }

    private void startFileTask(Intent intent) {
        cancelled = false;
        mode = 4;
        Uri uri = intent.getParcelableExtra("voice_uri");
        // The defaults match the one 16 kHz mono 16-bit format supportAudioFormat accepts. These
        // fields must be set before startRecording, which sizes its buffer from them. The buffer
        // is sized before the feed thread starts filling it.
        sampleRate = intent.getIntExtra("voice_sample_rate",
                16000);
        channels = intent.getIntExtra("voice_channels", 1);
        bitsPerSample = intent.getIntExtra("voice_bit_per_sample", 16);
        startRecording();
        startFileRecognition(uri);
    }

    /**
     * Returns the recognizer's start code, which the callers treat as success when 0. The sample
     * rate follows the network: a null type, an invalid type or 2G gives 8000 Hz, and anything
     * else gives 16000 Hz. The field is set together with the config, so startRecording sizes its
     * buffer for the same rate.
     */
    public int initVoiceClient(Context context, String text) {
        String url = ServerConfig.getInstance(context).getString("voice_input_url",
                "http://stt.baidu.com/echo.fcgi");
        inputUrl = url;
        VoiceRecognitionConfig config = new VoiceRecognitionConfig(608);
        config.setInputUrl(url);
        JSONObject json = new JSONObject();
        try {
            json.put("server", "common_parser");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The parser parameter is sent only when the voice_auto_reg preference is on, and that
        // preference defaults to off.
        boolean auto = PreferenceStore.getInstance(this).getBoolean("voice_auto_reg",
                false);
        if (auto) {
            config.setParam(json.toString());
        }
        config.setSpeechMode(1);
        config.setLanguage("cmn-hans-CN");
        config.enableNLU();
        config.enableVoicePower(true);
        NetworkType type = NetworkUtil.getNetworkType(this);
        if (type == null || type == NetworkType.TYPE_INVALID || type == NetworkType.TYPE_2G) {
            config.setSampleRate(8000);
            sampleRate = 8000;
        } else {
            config.setSampleRate(16000);
            sampleRate = 16000;
        }
        config.setResourceType(1);
        if (text != null) {
            config.setText(text);
        }
        int code = recognitionClient.startVoiceRecognition(this.recognitionListener, config);
        if (Config.enabled) {
            NoteLog.verbose(TAG, "voiceRecognition code:" + code);
        }
        // Live and text tasks always end up with mono 16-bit settings after this call.
        channels = 1;
        bitsPerSample = 16;
        return code;
    }

    /**
     * Clears the text, keywords, partial PCM buffer and queued chunks. The next onPcmData call
     * allocates a fresh buffer because pcmBuffer is null.
     */
    private void resetSession() {
        resultText = "";
        keywords = new ArrayList<String>();
        pcmBuffer = null;
        pendingChunks.clear();
    }

    /**
     * Parses the json_res string as a second JSON document and returns its raw_text. Each results
     * entry adds the keyword "time" when its time or date is non-blank. It then adds its event: a
     * plain string is added as is, and a value containing "[" is read as an array and added last
     * element first. A missing event gives an empty string, which addWord rejects. On a JSON error
     * the method returns the text read so far, which is empty if raw_text was not reached.
     */
    private String parseResultJson(String jsonString) {
        String rawText = "";

        try {
            JSONObject json = new JSONObject(jsonString);
            String result = json.getString("json_res");
            json = new JSONObject(result);
            rawText = json.getString("raw_text");
            JSONArray jsonArray = json.getJSONArray("results");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                object = object.getJSONObject("object");
                String tags = object.optString("event");
                String time = object.optString("time");
                if (time != null && time.trim().length() != 0) {
                    if (addWord("time")) {
                        resultChanged = true;
                    }
                }
                time = object.optString("date");
                if (time != null && time.trim().length() != 0) {
                    if (addWord("time")) {
                        resultChanged = true;
                    }
                }
                if (tags == null) {
                    continue;
                }

                int beginIndex = tags.indexOf("[");
                if (beginIndex == -1) {
                    if (addWord(tags)) {
                        resultChanged = true;
                    }
                } else {
                    JSONArray array = object.getJSONArray("event");
                    for (int j = array.length() - 1; j >= 0; j--) {
                        String lastTag = array.getString(j);
                        if (addWord(lastTag)) {
                            resultChanged = true;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            if (Config.enabled) {
                NoteLog.error(TAG, "voice json return error!");
            }
            e.printStackTrace();
        }
        return rawText;
    }

    private boolean containsWord(String word) {
        if (keywords == null || keywords.size() == 0) {
            return false;
        }
        Iterator<String> iterator = keywords.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().equals(word)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a word only if it is non-empty, not already held and fewer than five words are held. It
     * returns whether the list changed, so a sixth distinct word returns false.
     */
    private boolean addWord(String word) {
        if (word == null || word.length() == 0) {
            return false;
        }
        if (keywords == null) {
            keywords = new ArrayList<String>(5);
        }
        if (keywords.size() < 5) {
            if (containsWord(word)) {
                return false;
            }
            keywords.add(word);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stops the loop thread, then the recognizer, then the record thread. Both thread stops join,
     * so the caller blocks until those threads end.
     */
    public void stopTask() {
        interruptLoopTask();
        stopRecognizer();
        stopRecordingThread();
    }

    /**
     * Setting cancelled first turns every later notifyResult into a no-op until setAction starts a
     * new task. After stopping and clearing the session, it dispatches a type 5 callback for the
     * current mode.
     */
    public void cancelTask() {
        cancelled = true;
        stopTask();
        resetSession();
        CallbackData callbackData = new CallbackData(mode, 5);
        handler.dispatchResult(callbackData);
    }

    /**
     * Error code 0 is ignored, so recognizer codes that mapErrorCode maps to 0 produce no report.
     * Otherwise the task is stopped when requested, and a type 6 callback carrying the code is
     * dispatched.
     */
    void reportError(boolean isStopTask, int errorCode) {
        if (errorCode == 0) {
            return;
        }
        if (isStopTask) {
            stopTask();
        }
        CallbackData callbackData = new CallbackData(mode, 6);
        callbackData.setErrorCode(errorCode);
        handler.dispatchResult(callbackData);
    }

    /**
     * The voice file's uri and duration are attached only when a writer exists, durationSeconds is
     * above 0 and the writer returns a non-null uri.
     */
    final void notifyResult() {
        if (cancelled) {
            return;
        }
        CallbackData result = new CallbackData(mode, 4);
        result.setText(resultText);
        result.setTagIds(keywords);
        if (audioWriter != null && durationSeconds > 0) {
            Uri uri = audioWriter.getUri();
            if (uri != null) {
                if (Config.enabled) {
                    NoteLog.debug(TAG,
                            "save voice file uri = " + uri + " | duration = " + durationSeconds);
                }
                result.setVoiceUri(uri);
                result.setDuration(durationSeconds);
            }
        }
        handler.dispatchResult(result);
    }

    private void stopRecognizer() {
        recognitionClient.stopVoiceRecognition();
        recognitionClient.stopRecording();
    }

    /**
     * Concatenates the string form of every non-null item, replacing items that contain json_res
     * with their parsed raw_text; that parsing also collects keywords. Mode 2 never stores the
     * text. In other modes, a non-empty result replaces a non-null resultText and sets
     * resultChanged only when the text differs.
     */
    void handleRecognizerResults(Object obj) {
        StringBuilder sb = new StringBuilder();
        if (obj != null && obj instanceof List<?>) {
            List<?> results = (List<?>) obj;
            for (Object s : results) {

                if (s == null) {
                    continue;
                }
                String str = s.toString();
                if (Config.enabled) {
                    NoteLog.verbose(TAG, "SDK recognized result is: " + str);
                }

                if (str.indexOf("json_res") != -1) {
                    str = parseResultJson(str);
                }
                if (!TextUtils.isEmpty(str)) {
                    sb.append(str);
                }
            }
        }

        if (2 != mode) {
            String text = sb.toString();
            if (!TextUtils.isEmpty(text)) {
                if (resultText != null && !resultText.equals(text)) {
                    resultChanged = true;
                    resultText = text;
                }
            }
        }
    }

    /**
     * Ends the text with an ideographic full stop. A trailing full-width comma is replaced by it,
     * a trailing full-width question mark is kept, and any other ending gets the stop appended.
     * Null or empty text is left alone.
     */
    final void appendEndPunctuation() {
        if (resultText == null || resultText.length() == 0) {
            return;
        }

        char endChar = resultText.charAt(resultText.length() - 1);
        if (endChar == '\uFF0C') {
            resultText = resultText.substring(0, resultText.length() - 1) + '\u3002';
            resultChanged = true;
        } else if (endChar != '\uFF1F') {
            resultText += '\u3002';
            resultChanged = true;
        }
    }

    private void startFileRecognition(Uri uri) {
        uploadThread = new FileFeedThread(this, uri);
        uploadThread.start();
    }

    /**
     * The product of rate, channels and bit depth counts bits per second, so dividing by 8 gives
     * bytes. For example, 16000 Hz mono 16-bit gives 256000 and a 16000-byte buffer. Resetting
     * bufferFilled discards any partial chunk left from an earlier task.
     */
    private void startRecording() {
        recordThread = new EncodeThread(this);
        bufferFilled = 0;
        bytesPerSecond = sampleRate * channels * bitsPerSample;
        // Half a second of PCM data per chunk
        bufferSize = (int) (bytesPerSecond * 0.5F / 8.0F);
        pcmBuffer = new byte[bufferSize];
        recordThread.start();
    }

    /**
     * Does nothing unless recordingActive is set. Otherwise it interrupts and joins the record
     * thread, then drops any chunks still queued.
     */
    private void stopRecordingThread() {
        if (!recordingActive) {
            return;
        }
        if (recordThread != null) {
            try {
                recordThread.interrupt();
                recordThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (pendingChunks != null) {
            pendingChunks.clear();
        }
    }

    /**
     * Initializes only once until releaseAacEncoder runs. The bit rate passed is sampleRate ×
     * channels × bitsPerSample, which is 256000 for 16 kHz mono 16-bit. If init throws
     * IllegalArgumentException, encoderReady stays false and encodeForAAC writes nothing.
     */
    final void initAacEncoder() {
        if (encoderReady) {
            return;
        }
        try {
            int freq = sampleRate;
            int channel = channels;
            int pcmBit = bitsPerSample;
            int muxBitRate = sampleRate * channels * bitsPerSample;

            AACEncoder.init(muxBitRate, channel, freq, pcmBit);
            if (Config.enabled) {
                NoteLog.debug(TAG, "aac encode init");
            }
            encoderReady = true;
        } catch (IllegalArgumentException e) {
            if (Config.enabled) {
                e.printStackTrace();
            }
        }
    }

    final void releaseAacEncoder() {
        if (!encoderReady) {
            return;
        }
        AACEncoder.uninit();
        if (Config.enabled) {
            NoteLog.debug(TAG, "aac encode uninit");
        }
        encoderReady = false;
    }

    /**
     * Writes only when a file writer exists and the encoder is ready, and skips a null encoder
     * result. The stored duration is length × 8000 / bytesPerSecond plus time, so a 16000-byte
     * chunk at 256000 gives time + 500.
     */
    public void encodeForAAC(byte[] buffer, int offset, int length, long time) {
        if (audioWriter != null && encoderReady) {
            byte[] bAACData = AACEncoder.encode(buffer);
            if (bAACData != null) {
                if (Config.enabled) {
                    NoteLog.debug(TAG, "aac encode length = " + bAACData.length + " | time = "
                            + time);
                }
                audioWriter.write(bAACData, 0, bAACData.length);
                durationSeconds = (int) (length * 8000 / bytesPerSecond + time);
            }
        }
    }

    /**
     * Mode becomes 3 whichever task started the loop, so later callbacks carry mode 3.
     */
    private void startLoopTask() {
        loopThread = new RecordThread(this);
        mode = 3;
        loopThread.start();
    }

    /**
     * Skipped unless loopRunning is set and a thread exists. Joining blocks the caller until the
     * loop thread ends.
     */
    private void interruptLoopTask() {
        if (!loopRunning || loopThread == null) {
            return;
        }
        try {
            loopThread.interrupt();
            loopThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the app temp directory, falls back to StorageUtils.getTmpDir, and creates the directory
     * if it is missing. The file is named from the current local time to the second with an .aac
     * suffix. An existing file of that name is deleted before creation, and write errors reach
     * onIOError.
     */
    final void startSaveFile() {
        String path = StorageUtils.getTmpDirectory(this);
        if (path == null) {
            path = StorageUtils.getTmpDir();
        }
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        StringBuilder fileName = new StringBuilder();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault());
        fileName.append(dateFormat.format(new Date()));
        fileName.append(".aac");
        audioWriter = new SafeFileWriter(path, fileName.toString());
        audioWriter.deleteFile();
        audioWriter.createFile();
        audioWriter.setErrorListener(this);

        if (Config.enabled) {
            handler.post(new NoOpRunnable(this));
        }
    }

    /**
     * Maps recognizer error codes to app error codes in groups, and any code not listed becomes 9.
     * Codes mapped to 0 are later ignored by reportError.
     */
    int mapErrorCode(int errorCode) {
        int appCode = 9;
        switch (errorCode) {
        case 339969:
        case 339972:
            appCode = 7;
            break;
        case 131073:
        case 131077:
            appCode = 0;
            break;
        case 262145:
        case 262146:
        case 262147:
            appCode = 4;
            break;
        case 262148:
            appCode = 5;
            break;
        case 196609:
        case 196610:
            appCode = 6;
            break;
        case 131074:
        case 131075:
        case 131076:
        case 131078:
            appCode = 3;
            break;
        case 339970:
        case 339971:
        case 339973:
            appCode = 3;
            break;
        }
        if (Config.enabled) {
            NoteLog.verbose(TAG, "errorCode:" + errorCode);
        }
        return appCode;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Android runs onCreate on the service's main thread, so mainThread records that thread.
        mainThread = Thread.currentThread();
        recognitionClient = VoiceRecognitionClient.getInstance(this);
        // The chunk queue, filled by the feed or record thread and emptied by the encode thread,
        // and the handler exist only from here on. setAction and onBind rely on
        // onCreate having run.
        pendingChunks = Collections.synchronizedList(new LinkedList<AudioChunk>());
        handler = new ResultHandler(this);
    }

    /**
     * Binding runs the bind intent through setAction, so a bind alone can start, stop or cancel a
     * task.
     */
    @Override
    public IBinder onBind(Intent intent) {
        setAction(intent);
        if (binder != null) {
            binder = new VoiceBinder(this);
        }
        return binder;
    }

    /**
     * Unbinding cancels the current task, which also dispatches the cancel callback.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        cancelTask();
        return super.onUnbind(intent);
    }

    /**
     * Releases the shared recognition client and drops pending handler messages and callbacks.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        VoiceRecognitionClient.releaseInstance();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Recorder callback that is routed into the chunking in onPcmData.
     */
    @Override
    public void onRecordData(byte[] buffer, int offset, int length) {
        onPcmData(buffer, offset, length);
    }

    // Splits incoming PCM data into fixed-size chunks and queues each full chunk
    final void onPcmData(byte[] buffer, int offset, int length) {
        // Rejects null buffers, negative offsets, non-positive lengths and ranges that run past
        // the end of the buffer.
        if (buffer == null || offset + length > buffer.length || offset < 0 || length <= 0) {
            return;
        }

        if (pcmBuffer == null) {
            pcmBuffer = new byte[bufferSize];
        }

        // Tops up the partial chunk first. For example, a 16000-byte chunk holding 12000 bytes
        // takes 4000 of 10000 new bytes, and 6000 remain.
        int copyLen = bufferSize - bufferFilled;
        if (copyLen >= length) {
            copyLen = length;
        }

        System.arraycopy(buffer, offset, pcmBuffer, bufferFilled, copyLen);
        bufferFilled += copyLen;
        int remainLen = length - copyLen;

        while (bufferFilled >= bufferSize) {
            // Time at the end of this chunk adds bufferFilled × 8000 / bytesPerSecond milliseconds
            // to the total, e.g. 16000 × 8000 / 256000 = 500 ms.
            int elapsedMillis = VoiceService.this.elapsedMillis + bufferFilled * 8000
                    / bytesPerSecond;
            // Beyond 60000 ms the task stops, and the chunk that would cross the limit is not
            // queued.
            if (elapsedMillis > 60000) {
                stopTask();
                return;
            }
            // The local elapsedMillis shadows the field. The chunk is tagged with the field's
            // value, which is the total before this chunk.
            queueChunk(pcmBuffer, VoiceService.this.elapsedMillis);
            VoiceService.this.elapsedMillis = elapsedMillis;

            CallbackData callbackData = new CallbackData(mode, 3);
            callbackData.setDuration(elapsedMillis);
            handler.dispatchResult(callbackData);

            // Each chunk gets a new array, so the array passed to queueChunk is never written
            // again here.
            pcmBuffer = new byte[bufferSize];
            bufferFilled = 0;

            if (remainLen <= 0) {
                break;
            }

            if (bufferSize >= remainLen) {
                copyLen = remainLen;
            } else {
                copyLen = bufferSize;
            }
            // Continues from the first unread byte. In the example, 6000 bytes from offset + 4000
            // fill the new chunk, and the loop ends because the chunk is not full.
            System.arraycopy(buffer, length + offset - remainLen, pcmBuffer, 0, copyLen);
            bufferFilled += copyLen;
            remainLen -= copyLen;
        }
    }

    private void queueChunk(final byte[] buffer, final int startMillis) {
        if (pendingChunks != null) {
            pendingChunks.add(new AudioChunk(VoiceService.this, buffer, 0, buffer.length, startMillis));
        }
    }

    @Override
    public void onIOError(Exception e, int operation) {
        // Any write failure of the voice file stops the task and reports error 8.
        reportError(true, 8);
    }

    public static final String TAG = VoiceService.class.getSimpleName();
    private VoiceRecognitionClient.VoiceClientStatusChangeListener recognitionListener;
    private VoiceBinder binder;
    /**
     * Task mode 1 to 4 from setAction or the task starters, stamped into every CallbackData.
     */
    int mode;
    private byte[] pcmBuffer;
    private int bufferSize;
    /**
     * Bytes held in pcmBuffer. After onPcmData returns it is below bufferSize, unless the time
     * limit stopped the task.
     */
    private int bufferFilled;
    /**
     * Milliseconds of audio queued so far, checked by onPcmData against the 60000 ms limit.
     */
    int elapsedMillis;
    /**
     * Volatile so that a write on one thread is visible to the other threads reading these flags.
     */
    volatile boolean recognizing;
    volatile boolean recordingActive;
    volatile boolean loopRunning;
    private boolean cancelled;
    /**
     * Set by encodeForAAC. notifyResult attaches the voice file only when this is above 0.
     */
    int durationSeconds;
    AudioRecorder audioSource;
    private Thread recordThread;
    ResultHandler handler;
    Thread mainThread;
    private Thread uploadThread;
    SafeFileWriter audioWriter;
    /**
     * Rate × channels × bit depth from startRecording. Each time conversion multiplies bytes by
     * 8000 before dividing by this value to get milliseconds.
     */
    private int bytesPerSecond;
    private boolean encoderReady;
    List pendingChunks;
    private String inputUrl;
    private Thread loopThread;
    private VoiceRecognitionClient recognitionClient;
    int sampleRate;
    int channels;
    int bitsPerSample;
    ResultListener callbackListener;
    /**
     * Holds at most five distinct keywords, a limit addWord enforces.
     */
    List keywords;
    String resultText;
    /**
     * Set whenever resultText or the keywords change. In this class only startTask clears it.
     */
    boolean resultChanged;
}
