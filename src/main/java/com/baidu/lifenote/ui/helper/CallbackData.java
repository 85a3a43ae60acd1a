/*
 * Value object for a callback result: mode and status are fixed by the constructor, while text,
 * tag ids, voice Uri, duration and error code are filled in through setters and stay null or 0
 * until then. No method checks or combines the fields.
 */
package com.baidu.lifenote.ui.helper;

import android.net.Uri;

import java.util.List;

/**
 * 回调参数
 */
public class CallbackData {
    /** 状态码 */
    private int status;
    /** 模式 */
    private int mode;
    /** 文本 */
    private String text;
    /** tagid数组 */
    private List tagIds;
    /** 音频地址 */
    private Uri voiceUri;
    /** 录音时长 */
    private int duration;
    /** 错误码 */
    private int errorCode;

    /**
     * 回调参数
     *
     * @param mode
     *            模式
     * @param status
     *            状态码
     */
    public CallbackData(int mode, int status) {
        this.mode = mode;
        this.status = status;
    }

    /**
     * @return status 状态码
     */
    public int getStatus() {
        return status;
    }

    /**
     * 返回mode
     *
     * @return mode
     */
    public int getMode() {
        return mode;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public List getTagIds() {
        return tagIds;
    }

    /**
     * Keeps the caller's list object itself rather than a copy, so later changes to that list show
     * through getTagIds.
     */
    public void setTagIds(List tagIds) {
        this.tagIds = tagIds;
    }

    public Uri getVoiceUri() {
        return voiceUri;
    }

    public void setVoiceUri(Uri voiceUri) {
        this.voiceUri = voiceUri;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        // Prints all seven fields, status first even though the constructor takes mode first;
        // unset object fields print as null.
        return "CallbackData [status=" + status + ", mode=" + mode + ", text=" + text
                + ", tagIds=" + tagIds + ", voiceUri=" + voiceUri + ", duration=" + duration
                + ", errorCode=" + errorCode + "]";
    }
}
