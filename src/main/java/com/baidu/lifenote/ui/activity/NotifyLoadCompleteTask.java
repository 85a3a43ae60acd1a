package com.baidu.lifenote.ui.activity;

class NotifyLoadCompleteTask implements Runnable {
    final HomeRefreshTask task;
    final boolean hasMore;

    NotifyLoadCompleteTask(HomeRefreshTask task, boolean hasMore) {
        this.task = task;
        this.hasMore = hasMore;
    }

    @Override
    public void run() {
        // Posted through noteListView so notifyLoadComplete runs on the UI thread after a load-more
        // pass.
        task.activity.noteListView.notifyLoadComplete(hasMore);
    }
}
