/*
 * Runnable posted by PullAnimatorAdapter that resets the header of that adapter's list view.
 */
package com.baidu.lifenote.ui.widget;

class PullAnimatorDelayedRunnable implements Runnable {

    final PullAnimatorAdapter parent;

    PullAnimatorDelayedRunnable(PullAnimatorAdapter parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        parent.listView.resetHeader();
    }
}
