/*
 * Runs input-method requests for NoteEditActivity on the handler's thread: what 0 shows it, and
 * what 1 hides it with msg.obj as the flag. msg.obj must be a Boolean for the cast and unboxing to
 * succeed.
 */
package com.baidu.lifenote.ui.activity;

import android.os.Handler;
import android.os.Message;

class NoteEditHandler extends Handler {
    final NoteEditActivity activity;

    NoteEditHandler(NoteEditActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0: // 显示输入法
                activity.showInputMethod();
                break;
            case 1: // 隐藏输入法
                activity.hideInputMethod((Boolean) msg.obj);
                break;
            default:
                break;
        }
    }
}
