package com.baidu.lifenote.ui.activity;

/**
 * Opens the note editor when the intro has not already done so.
 */
class SlimEducationRunnable implements Runnable {
    final EducationSlimActivity activity;

    SlimEducationRunnable(EducationSlimActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (!activity.opened) {
            activity.openCreateNote(0);
        }
    }
}
