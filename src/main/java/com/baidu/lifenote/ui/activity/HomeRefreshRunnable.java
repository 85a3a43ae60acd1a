package com.baidu.lifenote.ui.activity;

class HomeRefreshRunnable implements Runnable {

    final HomeActivity activity;

    HomeRefreshRunnable(HomeActivity homeActivity) {
        activity = homeActivity;
    }

    /**
     * Runs HomeActivity's update check with false as the argument.
     */
    @Override
    public void run() {
        activity.checkForUpdate(false);
    }
}
