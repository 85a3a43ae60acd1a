/*
 * On every close of the sliding menu, tells HomeActivity's user home view to save the user
 * properties. The activity is held only to reach that view.
 */
package com.baidu.lifenote.ui.activity;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

class HomeMenuSaveUserPropListener implements SlidingMenu.OnCloseListener {

    final HomeActivity activity;

    HomeMenuSaveUserPropListener(HomeActivity homeActivity) {
        activity = homeActivity;
    }

    /**
     * Requires activity.userHomeView to be set before this fires.
     */
    @Override
    public void onClose() {
        activity.userHomeView.saveUserProp();
    }

}
