/*
 * Plays the activity's transitionDrawable backwards, over the platform's short animation time.
 */
package com.baidu.lifenote.ui.activity;

/**
 * 回退过渡动画
 *
 */
class ReverseTransitionTask implements Runnable {
    final HomeActivity activity;

    ReverseTransitionTask(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        int duration = activity.getResources().getInteger(android.R.integer.config_shortAnimTime);
        activity.transitionDrawable.reverseTransition(duration);
    }
}
