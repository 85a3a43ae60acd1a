/*
 * Stand-in for the outside social-share library (com.baidu.cloudsdk), written from this project's
 * calls: show() hands the content to Android's own share sheet (an ACTION_SEND chooser) and tells
 * the listener whether that hand-over worked.
 */
package com.baidu.cloudsdk.social.share;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.baidu.cloudsdk.BaiduException;
import com.baidu.cloudsdk.IBaiduListener;

public class SocialShare {

    /** Look of the share panel; the Android chooser has a single one. */
    public enum Theme {
        LIGHT
    }

    private static SocialShare instance;

    private final Context context;

    private SocialShare(Context context) {
        this.context = context;
    }

    public static synchronized SocialShare getInstance(Context context) {
        if (instance == null || instance.context != context) {
            instance = new SocialShare(context);
        }
        return instance;
    }

    /** Drops the shared instance and the context it holds. */
    public static synchronized void clean() {
        instance = null;
    }

    /**
     * Opens the chooser over the anchor's window. Text is the content followed by the link, the
     * image (if any) rides as EXTRA_STREAM.
     */
    public void show(View anchor, ShareContent content, Theme theme, IBaiduListener listener) {
        Intent send = new Intent(Intent.ACTION_SEND);
        StringBuilder text = new StringBuilder();
        if (content.getContent() != null) {
            text.append(content.getContent());
        }
        if (content.getLinkUrl() != null && content.getLinkUrl().length() > 0) {
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append(content.getLinkUrl());
        }
        send.putExtra(Intent.EXTRA_TEXT, text.toString());
        Uri image = content.getImageUri();
        if (image != null) {
            send.putExtra(Intent.EXTRA_STREAM, image);
            send.setType("image/*");
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            send.setType("text/plain");
        }
        Context starter = anchor != null ? anchor.getContext() : context;
        Intent chooser = Intent.createChooser(send, null);
        if (!(starter instanceof android.app.Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            starter.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            if (listener != null) {
                listener.onError(new BaiduException("no activity can share this content", e));
            }
            return;
        }
        if (listener != null) {
            listener.onComplete();
        }
    }
}
