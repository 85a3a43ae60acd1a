/*
 * Runs UI work for NoteShowActivity on the handler's thread, keyed by msg.what. Message 3 shows a
 * custom dialog with the id in arg1 and a Bundle in obj, 4 dismisses that dialog, and 6 opens the
 * social share panel with the ShareContent in obj. NoteShowImageShareHandler posts these while it
 * prepares a share.
 */
package com.baidu.lifenote.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.baidu.cloudsdk.social.share.ShareContent;
import com.baidu.cloudsdk.social.share.SocialShare;
import com.baidu.lifenote.ui.helper.ShareListener;

/**
 * @ClassName NoteShowHandler
 * @Description 日记浏览页面的Handler
 */
class NoteShowHandler extends Handler {
    final NoteShowActivity activity;

    NoteShowHandler(NoteShowActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 3:
                // Dropping a queued dismiss (4) keeps an earlier delayed dismiss from closing the
                // dialog that is just being shown.
                removeMessages(4);
                activity.showCustomDialog(msg.arg1, (Bundle) msg.obj, null);
                break;
            case 4:
                removeMessages(4);
                activity.removeCustomDialog();
                break;
            case 6:
                // The share panel is anchored to the window's decor view, so nothing is shown once
                // the activity is finishing.
                if (!activity.isFinishing()) {
                    SocialShare shareManager = SocialShare.getInstance(activity);
                    View view = activity.getWindow().getDecorView();
                    ShareContent shareContent = (ShareContent) msg.obj;
                    shareManager.show(view, shareContent,
                            SocialShare.Theme.LIGHT, new ShareListener(activity
                            .getApplicationContext()));
                }
                break;
        }
    }
}
