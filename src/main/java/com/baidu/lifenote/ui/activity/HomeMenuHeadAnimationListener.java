package com.baidu.lifenote.ui.activity;

import com.jeremyfeinstein.slidingmenu.lib.l;

class HomeMenuHeadAnimationListener implements l {

    final HomeActivity activity;

    HomeMenuHeadAnimationListener(HomeActivity homeActivity) {
        activity = homeActivity;
    }

    /**
     * Requires activity.userHomeView to be set before this fires.
     */
    @Override
    public void a() {
        activity.userHomeView.checkHeadAnimation();
    }
}
