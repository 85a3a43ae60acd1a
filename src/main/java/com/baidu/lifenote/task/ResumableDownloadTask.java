/*
 * Runs a DownloadInfo as a notified download with up to five FileDownloadTask attempts. setup
 * decides from the info whether the download can run and resume; onAttached checks for an already
 * complete file, then startDownload creates a FileDownloadTask that reports back to toUI. Type 40
 * messages carry progress, scaled from the share of the file already present, and type 73 messages
 * end an attempt, which either starts another attempt or finishes with a size and md5 check.
 * buildNotification turns progress and outcome into status bar notifications.
 */
package com.baidu.lifenote.task;

import android.app.Notification;
import android.content.Context;
import android.widget.RemoteViews;

import com.baidu.lifenote.R;
import com.baidu.lifenote.common.DigestUtil;

import java.io.File;

public class ResumableDownloadTask extends AbsNotifyTask {

    private DownloadInfo   info;

    private int            retries;

    private int            progressBase;

    private boolean        hasInfo;

    private FileDownloadTask task;

    private String         title;

    private int            lastPercent = 0;

    private boolean        canResume;

    public ResumableDownloadTask(Context context, TaskCallback callback) {
        super(context, callback);
    }

    public void setup(DownloadInfo info, String title) {
        this.title = title == null ? "" : title;
        this.info = info;
        // Resuming needs a known positive size and an md5; without them each attempt downloads
        // into memory and writes the whole file.
        this.hasInfo = info != null && info.url != null && info.path != null;
        this.canResume = hasInfo && info.size > 0 && info.md5 != null;
    }

    @Override
    protected void onAttached() {
        if (hasInfo) {
            if (canResume) {
                File localFile = new File(info.path);
                // A file of exactly the expected size with a matching md5 finishes successfully
                // without any network request.
                if (localFile.length() == info.size && verifyChecksum(localFile, info.md5)) {
                    // download 100%, don't startDownload again
                    onFinished(true);
                    return;
                }
                // A file at or beyond the expected size that failed that check cannot be resumed,
                // so it is deleted and downloaded from the start.
                if (localFile.length() >= info.size) {
                    localFile.delete();
                }
            }

            // start download
            retries = 0;
            // startDownload sets progressBase first, so onProgress below shows the share already
            // on disk.
            startDownload();
            onStarted();
            onProgress(progressBase);
        }
    }

    @Override
    public void abort() {
        if (task != null) {
            task.setAborted(true);
        }

        cancelNotification();
    }

    @Override
    protected Notification buildNotification(int state, Notification notification) {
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

            case 2:
                // Updates are skipped unless progress grew by at least 2 points since the last
                // shown value: with lastPercent 10, progress 11 is skipped and 12 is shown.
                if (notification == null || getProgress() - lastPercent < 2) {
                    break;
                }
                lastPercent = getProgress();

                notification.contentView.setTextViewText(R.id.status_description, lastPercent + "%");
                notification.contentView.setProgressBar(R.id.status_progress_bar, 100, lastPercent, false);
                break;

            case 3:
                String displayMessage = getMessage();
                // A success or a network failure notification is built, each with a default text
                // when getMessage gives none, and each cleared when tapped.
                if (!isFailed()) {
                    // install
                    notification = new Notification(R.drawable.ic_launcher, getContext().getString(
                            R.string.noti_install_ok), System.currentTimeMillis());
                    if (displayMessage == null) {
                        displayMessage = getContext().getString(R.string.download_success);
                    }
                }
                else {
                    // download fail
                    notification = new Notification(android.R.drawable.stat_sys_download, getContext().getString(
                            R.string.str_network_unavailable), System.currentTimeMillis());
                    if (displayMessage == null) {
                        displayMessage = getContext().getString(R.string.str_network_unavailable) + ","
                                + getContext().getString(R.string.str_click_download);
                    }
                }
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notification.setLatestEventInfo(getContext(), title, displayMessage, null);
                break;
        }

        return notification;
    }

    @Override
    public void toUI(int messageType, String[] messages) {
        if (messages == null || messages.length == 0) {
            // nothing downloaded
            onFinished(false);
            return;
        }

        switch (messageType) {
            case 40:
                // "-1" in resumable mode discards the partial file and starts another attempt,
                // which counts toward the retry limit.
                if (canResume && "-1".equals(messages[0])) {
                    // discard the partial file and download again
                    File localFile = new File(info.path);
                    localFile.delete();
                    startDownload();
                    break;
                }

                // messages[0] is scaled into the part not yet on disk: with progressBase 25 and
                // "40", percent is 25 + 75 * 40 / 100 = 55.
                int percent = progressBase + (int)((100 - progressBase) * Float.parseFloat(messages[0]) / 100F);
                // For wifiOnly downloads, any progress below 100 stops the download and ends the
                // task as failed.
                if (!info.wifiOnly || percent == 100) {
                    onProgress(percent);
                }
                else {
                    task.setAborted(true);
                    onFinished(false);
                }
                break;

            case 73:
                File localFile = new File(messages[1]);
                // A resumable file still shorter than expected starts another attempt from its
                // current length.
                if (canResume && localFile.length() < info.size) {
                    startDownload();
                }
                else {
                    // Success needs the exact size, when known, and a matching md5; a null md5
                    // passes.
                    onFinished((info.size <= 0 || localFile.length() == info.size)
                            && verifyChecksum(localFile, info.md5));
                }
                break;
        }
    }

    public void startDownload() {
        // Five attempts are allowed per onAttached, which resets the count; the sixth call
        // finishes the task as failed.
        if (retries >= 5) {
            onFinished(false);
            return;
        }

        if (canResume) {
            // Share already on disk, computed in long: 300 of 1200 bytes gives 25.
            progressBase = (int)(new File(info.path).length() * 100L / info.size);
        }
        else {
            progressBase = 0;
        }

        retries++;
        // bufferInMemory is the inverse of canResume, so resumable downloads go to info.path in
        // file mode with a RANGE header, and the others are held in memory and then written to it.
        task = new FileDownloadTask(this, (byte) 73, info.url, info.path, false, !canResume);
        task.setReportProgress(true);
        task.start();
    }

    public boolean verifyChecksum(File localFile, String md5) {
        if (localFile == null) {
            return false;
        }
        // A null md5 leaves nothing to compare, so the file passes.
        if (md5 == null) {
            return true;
        }

        return md5.equals(DigestUtil.md5(localFile.getAbsoluteFile()));
    }
}
