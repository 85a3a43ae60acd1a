/*
 * Turns recognition-client callbacks into service state and results. Status 0 marks recognition as
 * running and announces it. Status 10 merges partial results and pushes them only when
 * resultChanged is set. Status 11 forwards raw byte[] audio into onPcmData, status 5 finishes the
 * session, and status 61440 only clears recognizing; any other status is ignored. Errors are
 * mapped through mapErrorCode and passed to reportError.
 */
package com.baidu.lifenote.service;

import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.NoteLog;
import com.baidu.lifenote.ui.helper.CallbackData;
import com.baidu.voicerecognition.android.VoiceRecognitionClient;

class VoiceStatusListener implements
        VoiceRecognitionClient.VoiceClientStatusChangeListener {
    final VoiceService service;

    VoiceStatusListener(VoiceService service) {
        this.service = service;
    }

    @Override
    public void onClientStatusChange(int status, Object obj) {
        switch (status) {
            case 0: {
                this.service.recognizing = true;
                this.service.elapsedMillis = 0;
                CallbackData data = new CallbackData(this.service.mode, 1);
                this.service.handler.dispatchResult(data);
                break;
            }
            // Final results are merged and end punctuation is appended before stopTask runs. Only
            // in mode 2 does this branch also call notifyResult.
            case 5: {
                if (Config.enabled) {
                    NoteLog.debug(VoiceService.TAG, "voice recognization finish");
                }
                this.service.recognizing = false;
                this.service.handleRecognizerResults(obj);
                this.service.appendEndPunctuation();
                this.service.stopTask();
                if (2 == this.service.mode) {
                    this.service.notifyResult();
                }
                break;
            }
            case 11: {
                // A null or non-byte[] payload is skipped; otherwise the whole array is forwarded
                // from offset 0.
                if (obj != null && (obj instanceof byte[])) {
                    byte[] data = (byte[]) obj;
                    this.service.onPcmData(data, 0, data.length);
                }
                break;
            }
            case 10: {
                this.service.handleRecognizerResults(obj);
                // resultChanged is cleared after the dispatch, so a later update that does not set
                // it again sends nothing.
                if (this.service.resultChanged) {
                    CallbackData data = new CallbackData(this.service.mode, 2);
                    data.setText(this.service.resultText);
                    data.setTagIds(this.service.keywords);
                    this.service.handler.dispatchResult(data);
                    this.service.resultChanged = false;
                }
                break;
            }
            case 61440: {
                if (Config.enabled) {
                    NoteLog.debug(VoiceService.TAG, "voice recognization canceled");
                }
                this.service.recognizing = false;
                break;
            }
        }
    }

    @Override
    public void onError(int status, int obj) {
        if (Config.enabled) {
            NoteLog.debug(VoiceService.TAG, "voice recognization error: " + obj);
        }
        this.service.recognizing = false;
        int errorCode = this.service.mapErrorCode(obj);
        boolean isNetworkError = false;
        // Only mapped code 6 is reported with the first reportError argument true; every other
        // code passes false.
        if (errorCode == 6) {
            isNetworkError = true;
        }

        this.service.reportError(isNetworkError, errorCode);
    }

    @Override
    public void onNetworkStatusChange(int status, Object obj) {
    }
}
