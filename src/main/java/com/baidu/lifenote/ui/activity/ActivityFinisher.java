/*
 * Runnable that finishes the given PicBroadcastActivity when it runs, so closing the screen can be
 * posted or scheduled as a task.
 */
package com.baidu.lifenote.ui.activity;

class ActivityFinisher implements Runnable {

    private final PicBroadcastActivity activity;

    ActivityFinisher(PicBroadcastActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.finish();
    }

}
