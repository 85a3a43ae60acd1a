/*
 * Checks a drawn pattern against the stored golden_pattern in PatternLockActivity, counting failed
 * attempts in currentMode.
 */
package com.baidu.lifenote.ui.activity;

import android.text.TextUtils;

import com.baidu.lifenote.R;
import com.baidu.lifenote.ui.helper.GeometryUtil;
import com.baidu.lifenote.ui.widget.ListProcessor;
import com.baidu.lifenote.util.AccountUtil;

import java.util.List;

class PatternLockVerifyListener implements ListProcessor {
    final PatternLockActivity activity;

    PatternLockVerifyListener(PatternLockActivity lockactivity) {
        activity = lockactivity;
    }

    @Override
    public int findIndex(int sequence, List pattern) {
        int direct = 2;
        String pwd = activity.preferences.getString("golden_pattern", null);

        // The check fails when nothing is stored, when sequence is not 0 or when the encoded
        // pattern differs.
        if (TextUtils.isEmpty(pwd) || sequence != 0 || !pwd.equals(GeometryUtil.encodePoints(pattern))) {
            activity.currentMode--;
            // currentMode counts the remaining tries. At 2, a failure leaves 1 and shows that
            // count. The next failure reaches 0, clears SplashActivity.launchHelper, logs the user
            // out, goes home and finishes with 3.
            if (activity.currentMode <= 0) {
                SplashActivity.launchHelper = null;
                activity.tipView.setText(String.format(activity.getString(R.string.pl_unlock_failed), Integer.valueOf(5)));
                AccountUtil.logout(activity, AccountUtil.LoginMode.USER_LOGIN, (byte) 8);
                activity.goHome(false);
                direct = 3;
                activity.finishActivity(3);
            } else {
                activity.tipView.setText(String.format(activity.getString(R.string.pl_unlock_remain_retry_times), Integer.valueOf(activity.currentMode)));
                direct = 3;
            }
        } else {
            activity.tipView.setText(R.string.pl_unlock_success);
            // Flag bit 1 clears the stored pattern and turns the lock off after this unlock; bit 4
            // also sends the user home.
            if ((1 & activity.flag) != 0) {
                activity.preferences.putString("golden_pattern", "");
                activity.preferences.putBoolean("patternlock_state", false);
            }

            if ((4 & activity.flag) != 0) {
                activity.goHome(false);
            }

            activity.finishActivity(2);
        }

        return direct;
    }

    @Override
    public void updateItems(List pattern) {

    }
}
