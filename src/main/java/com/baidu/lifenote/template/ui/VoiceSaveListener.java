package com.baidu.lifenote.template.ui;

/**
 * 用于VoicePanel通知录音已经被退出
 *
 */
public interface VoiceSaveListener {
    // 录音退出通知
    abstract void voiceSaveDone();
}
