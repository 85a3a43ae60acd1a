package com.baidu.lifenote.ui.activity;

import com.jeremyfeinstein.slidingmenu.lib.i;

class HomeMenuSaveUserPropListener implements i {

    final HomeActivity activity;

    HomeMenuSaveUserPropListener(HomeActivity homeActivity) {
        activity = homeActivity;
    }

    /**
     * Requires activity.userHomeView to be set before this fires.
     */
    @Override
    public void a() {
        activity.userHomeView.saveUserProp();
    }

}
