package com.baidu.lifenote.ui.activity;

/**
 * Opens the note editor when the intro has not already done so.
 */
class SexEducationRunnable implements Runnable {
    final EducationSexActivity activity;

    SexEducationRunnable(EducationSexActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (!activity.opened) {
            activity.openCreateNote(0);
        }
    }
}
