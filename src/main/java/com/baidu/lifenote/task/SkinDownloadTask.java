/*
 * Runs a caller-supplied link handler under a status bar notification and keeps the handler's
 * results. setup stores the handler and title, onAttached starts it, and toUI records the messages
 * and finishes the task, successful when any messages arrived. abort stops the handler and clears
 * the notification.
 */
package com.baidu.lifenote.task;

import android.app.Notification;
import android.content.Context;
import android.widget.RemoteViews;

import com.baidu.lifenote.R;

public class SkinDownloadTask extends AbsNotifyTask {
    private String          title;

    private AbsLinkHandler  listener;

    private String[]        results;

    public SkinDownloadTask(Context context, TaskCallback callback) {
        super(context, callback);
    }

    public void setup(AbsLinkHandler task, String title) {
        this.title = title == null ? "" : title;
        this.listener = task;
    }

    @Override
    public void onAttached() {
        // Without a handler from setup, attaching does nothing and onStarted is never called.
        if (listener != null) {
            listener.start();
            onStarted();
        }
    }

    @Override
    public void abort() {
        // Stops the work: it aborts the handler and removes the notification.
        if (listener != null) {
            listener.setAborted(true);
        }

        cancelNotification();
    }

    @Override
    protected Notification buildNotification(int state, Notification notification) {
        // Only states 1 and 3 are handled; any other state returns the notification passed in
        // unchanged.
        switch (state) {
            case 1:
                if (notification == null) {
                    notification = new Notification(android.R.drawable.stat_sys_download,
                            getContext().getString(R.string.skin_downloading), System.currentTimeMillis());
                }
                notification.flags &= ~Notification.FLAG_AUTO_CANCEL;
                notification.flags |= Notification.FLAG_ONGOING_EVENT;
                notification.contentView = new RemoteViews(getContext().getPackageName(), R.layout.status_progress);
                notification.contentView.setTextViewText(R.id.status_title,
                        getContext().getString(R.string.skin_downloading) + title);
                break;

            case 3:
                String displayMessage = getMessage();
                if (!isFailed()) {
                    // A success with no message returns null instead of a notification.
                    if (displayMessage == null) {
                        // download success
                        notification = null;
                        break;
                    }
                    // install
                    notification = new Notification(R.drawable.ic_launcher, getContext().getString(
                            R.string.noti_install_ok), System.currentTimeMillis());
                }
                else {
                    // download fail
                    notification = new Notification(android.R.drawable.stat_sys_download, getContext().getString(
                            R.string.str_network_unavailable), System.currentTimeMillis());
                    // On failure the network message always replaces any text from getMessage.
                    displayMessage = getContext().getString(R.string.str_network_unavailable) + ","
                            + getContext().getString(R.string.str_click_download);
                }
                // Auto-cancel makes the finished notification clear itself when tapped.
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notification.setLatestEventInfo(getContext(), title, displayMessage, null);
                break;
        }

        return notification;
    }

    public String[] getResults() {
        // Null until toUI has run; afterwards the last messages received, possibly null or empty.
        return results;
    }

    @Override
    public void toUI(int messageType, String[] messages) {
        results = messages;
        // Null or empty messages count as failure; anything else counts as success without looking
        // at the contents.
        onFinished(messages != null && messages.length != 0);
    }
}
