/*
 * Reacts to SettingActivity's switchers, chosen by view id. Turning the login switch on either
 * opens PatternLockActivity to create a pattern (request 6), or tries a silent login and otherwise
 * guides the user to log in. Turning it off asks for a check of the stored pattern (request 7).
 * The voice and photo album switches only store their state. The fake card switch resets the fake
 * note and records timestamps.
 */
package com.baidu.lifenote.ui.activity;

import android.content.Intent;
import android.text.TextUtils;

import com.baidu.lifenote.R;
import com.baidu.lifenote.statistic.StatisticManager;
import com.baidu.lifenote.ui.helper.TemplateManager;
import com.baidu.lifenote.ui.widget.Switcher;
import com.baidu.lifenote.ui.widget.SwitcherListener;
import com.baidu.lifenote.util.AccountUtil;

class SettingSwitchListener implements SwitcherListener {

    private final SettingActivity activity;

    SettingSwitchListener(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSwitchChanged(Switcher switcher, boolean newState) {
        Intent intent = null;
        switch (switcher.getId()) {
        case R.id.login_switcher:
            if (newState) {
                // When notLoggedIn is set, switching on goes straight to pattern creation; the
                // login attempts below apply only otherwise.
                if (activity.notLoggedIn) {
                    intent = new Intent(activity, PatternLockActivity.class);
                    intent.setAction("com.baidu.lifenote.action.PATTERN_CREATE");
                    activity.startActivityForResult(intent, 6);
                } else if (!AccountUtil.trySilentLogin(activity, (byte) 1)) {
                    // password_login_guide counts how often the guide dialog has shown. At 0 and 1
                    // the dialog appears and the count rises to 1 and 2. From 2 on, login starts
                    // directly, the event is recorded and the count stays at 2.
                    int tryCount = activity.prefs.getIntOrDefault("password_login_guide", 0);
                    // show the guide dialog for the first two attempts
                    if (tryCount < 2) {
                        activity.showLoginDialog("lock_button", (byte) 1);
                        ++tryCount;
                        activity.prefs.putInt("password_login_guide", tryCount);
                    } else {
                        activity.startLogin((byte) 1);
                        StatisticManager.appendType(activity, "300016", "lock_button");
                    }
                }
            } else {
                // Switching off asks for a pattern check only when golden_pattern is non-empty;
                // with none stored, nothing is started here.
                boolean isSet = !TextUtils.isEmpty(activity.prefs.getString("golden_pattern", ""));
                if (isSet) {
                    intent = new Intent(activity, PatternLockActivity.class);
                    intent.setAction("com.baidu.lifenote.action.PATTERN_CHECK");
                    intent.putExtra("flag", 3);
                    activity.startActivityForResult(intent, 7);
                }
            }
            break;
        case R.id.auto_voicereg_switcher:
            activity.prefs.putBoolean("voice_auto_reg", newState);
            break;
        case R.id.photo_album_switcher:
            activity.prefs.putBoolean("photo_album_state", newState);
            break;
        case R.id.fakecard_switcher:
            TemplateManager.getInstance(activity).resetFakeNote();
            // The delete time is stamped on every toggle. The disable time exists only while the
            // switch is on and is removed when it goes off.
            activity.prefs.putLong("fake_note_delete_time", System.currentTimeMillis());
            activity.prefs.putBoolean("fake_note_enabled", newState);
            if (newState) {
                activity.prefs.putLong("fake_note_disable_time", System.currentTimeMillis());
            } else {
                activity.prefs.remove("fake_note_disable_time");
            }
            break;
        default:
            break;
        }
    }

}
