/*
 * Reacts to preference changes for HomeActivity. A change reported through PreferenceManager
 * refreshes the user info and notifies the user home view. SharedPreferences changes are filtered
 * by key: one toggles the pinned weather book in the note list, the other shows the silent-login
 * tip.
 */
package com.baidu.lifenote.ui.activity;

import android.app.Activity;
import android.content.SharedPreferences;

import com.baidu.lifenote.util.ActivityPreferenceListener;
import com.baidu.lifenote.util.PreferenceListener;
import com.baidu.lifenote.util.PreferenceManager;

/**
 * {@link HomeActivity} 偏好设置变化监听器
 */
class HomePreferenceListener extends ActivityPreferenceListener implements PreferenceListener {

    final HomeActivity activity;

    /**
     * 构造监听器
     * <p>
     * 参数不能为空
     * 
     * @param homeActivity
     *            HomeActivity
     * @param context
     *            Activity
     */
    public HomePreferenceListener(HomeActivity homeActivity, Activity context) {
        super(context);
        activity = homeActivity;
    }

    @Override
    public void onPreferenceChanged(PreferenceManager manager, String key) {
        activity.refreshUserInfo();
        activity.userHomeView.notifyUserProfileChanged();
    }

    @Override
    public void onPreferenceValueChanged(SharedPreferences pref, String key) {
        if ("weather_book_state".equals(key)) {
            // 天气簿置顶显示设置
            if (activity.prefs.getBoolean("weather_book_state", true)) {
                activity.noteListView.setShowPinned(true);
                // Weather is reloaded only when pinning is switched on; switching it off just
                // hides the pinned entry.
                activity.loadWeather(false);
            } else {
                activity.noteListView.setShowPinned(false);
            }
        } else if ("silent_login_tip".equals(key)) {
            // No tip is shown while the activity is finishing.
            if (!activity.isFinishing()) {
                activity.showSilentLoginTip();
            }
        }
    }

}
