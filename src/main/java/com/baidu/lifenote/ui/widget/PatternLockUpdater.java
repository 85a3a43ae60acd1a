/*
 * Runnable that resets the PatternLockView only if patternFinished is still true when it runs.
 */
package com.baidu.lifenote.ui.widget;

class PatternLockUpdater implements Runnable {

    final PatternLockView view;

    PatternLockUpdater(PatternLockView view) {
        this.view = view;
    }

    @Override
    public void run() {
        if (view.patternFinished) {
            view.reset();
        }
    }
}
