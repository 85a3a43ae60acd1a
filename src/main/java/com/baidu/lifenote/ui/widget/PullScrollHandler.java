/*
 * Handler on the given looper. For message 1 it drops any other queued 1 messages and
 * smooth-scrolls the list by arg1 pixels over 300 ms; other codes are ignored.
 */
package com.baidu.lifenote.ui.widget;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class PullScrollHandler extends Handler {

    final PullToRefreshListView view;

    PullScrollHandler(PullToRefreshListView view, Looper looper) {
        super(looper);
        this.view = view;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                removeMessages(1);
                view.smoothScrollBy(msg.arg1, 300);
                break;
            default:
        }
    }
}
