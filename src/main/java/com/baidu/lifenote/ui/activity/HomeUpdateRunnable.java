package com.baidu.lifenote.ui.activity;

class HomeUpdateRunnable implements Runnable {

    final HomeActivity activity;

    HomeUpdateRunnable(HomeActivity homeActivity) {
        activity = homeActivity;
    }

    /**
     * Calls fetchWebPublish on whatever thread runs this runnable.
     */
    @Override
    public void run() {
        activity.fetchWebPublish();
    }

}
