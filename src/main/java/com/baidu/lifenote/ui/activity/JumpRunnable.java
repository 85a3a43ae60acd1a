package com.baidu.lifenote.ui.activity;

/**
 * Opens the note editor when the intro has not already done so.
 */
class JumpRunnable implements Runnable {
    final EducationLoveActivity activity;

    JumpRunnable(EducationLoveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (!activity.jumped) {
            activity.scheduleJump(0);
        }
    }
}
