/*
 * Runnable that starts a new PicLoadTask from the activity's currentIndex and downloadIndex, and
 * skips loading when the activity's handler is null.
 */
package com.baidu.lifenote.ui.activity;

class PicSlideshowStarter implements Runnable {

    private final PicBroadcastActivity activity;

    PicSlideshowStarter(PicBroadcastActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.handler != null) {
            activity.downloadTask = new PicLoadTask(activity);
            // A new task is created on each run, because an AsyncTask can be executed only once.
            activity.downloadTask.execute(activity.currentIndex, activity.downloadIndex);
        }
    }

}
