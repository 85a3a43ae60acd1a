/*
 * Forwards the sliding menu's opened event to HomeActivity's user home view, which checks its head
 * animation. The activity is held only to reach that view.
 */
package com.baidu.lifenote.ui.activity;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

class HomeMenuHeadAnimationListener implements SlidingMenu.OnOpenedListener {

    final HomeActivity activity;

    HomeMenuHeadAnimationListener(HomeActivity homeActivity) {
        activity = homeActivity;
    }

    /**
     * Requires activity.userHomeView to be set before this fires.
     */
    @Override
    public void onOpened() {
        activity.userHomeView.checkHeadAnimation();
    }
}
