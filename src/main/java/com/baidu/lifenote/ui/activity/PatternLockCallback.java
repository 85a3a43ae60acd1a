/*
 * Handles pattern results for PatternLockActivity in two modes. In check mode it compares the
 * drawn points, encoded by GeometryUtil, with the stored golden_pattern. A mismatch uses up one
 * try, and running out of tries logs the user out and leaves the screen. In set mode it stores a
 * newly drawn pattern and turns the lock on, or shows an error tip chosen by the flag. The int it
 * returns goes back to the ListProcessor caller, and updateItems mirrors the pattern in the small
 * preview view.
 */
package com.baidu.lifenote.ui.activity;

import android.text.TextUtils;

import com.baidu.lifenote.R;
import com.baidu.lifenote.ui.helper.GeometryUtil;
import com.baidu.lifenote.ui.widget.ListProcessor;
import com.baidu.lifenote.util.AccountUtil;
import com.baidu.lifenote.util.AccountUtil.LoginMode;

import java.util.List;

class PatternLockCallback implements ListProcessor {

    private final PatternLockActivity activity;

    PatternLockCallback(PatternLockActivity activity) {
        this.activity = activity;
    }

    @Override
    public int findIndex(int flag, List items) {
        // In check mode, flag 0 with a non-empty stored pattern that equals the encoded drawing is
        // a success; anything else uses up one try.
        if (activity.patternView.getCheckMode()) {
            String golden = activity.preferences.getString("golden_pattern", null);
            if (!TextUtils.isEmpty(golden) && flag == 0
                    && golden.equals(GeometryUtil.encodePoints(items))) {
                activity.tipView.setText(R.string.pl_draw_pattern);
                // Leaving check mode after a correct pattern lets the next drawing go through the
                // set-mode branch below.
                activity.patternView.setCheckMode(false);
                return 2;
            } else {
                // currentMode counts the remaining tries. For example, at 2 a miss leaves 1 and
                // the tip shows 1, while at 1 a miss reaches 0 and leads to logout.
                activity.currentMode--;
                if (activity.currentMode > 0) {
                    String tip = activity.getString(R.string.pl_unlock_remain_retry_times);
                    activity.tipView.setText(String.format(tip, activity.currentMode));
                    return 3;
                } else {
                    String tip = activity.getString(R.string.pl_unlock_failed);
                    activity.tipView.setText(String.format(tip, 5));
                    // With no tries left, the user is logged out, sent home, and the activity is
                    // finished through finishActivity(3).
                    AccountUtil.logout(activity, LoginMode.USER_LOGIN, (byte) 8);
                    activity.goHome(false);
                    activity.finishActivity(3);
                }
            }
            return 3;
        } else {
            // In set mode, flag 0 reports a drawn pattern (null items asks for a redraw). Flags 1
            // and 2 report too many or too few nodes, using the view's limits in the message. Flag
            // 3 reports a repeat that did not match.
            switch (flag) {
            case 0:
                if (items != null) {
                    String tmp = GeometryUtil.encodePoints(items);
                    activity.tipView.setText(R.string.pl_set_pattern_success);
                    // The check branch above reads golden_pattern back, and patternlock_state
                    // records that the lock is now on.
                    activity.preferences.putString("golden_pattern", tmp);
                    activity.preferences.putBoolean("patternlock_state", true);
                    activity.finishActivity(2);
                    return 2;
                } else {
                    activity.tipView.setText(R.string.pl_redraw_pattern);
                    return 2;
                }
            case 1:
                String tip = activity.getString(R.string.pl_err_nodes_overflow);
                activity.tipView.setText(String.format(tip, activity.patternView.getMaxNodes()));
                return 3;
            case 2:
                tip = activity.getString(R.string.pl_err_nodes_underflow);
                activity.tipView.setText(String.format(tip, activity.patternView.getMinNodes()));
                return 3;
            case 3:
                activity.tipView.setText(R.string.pl_err_pattern_not_same);
                return 3;
            default:
                return 0;
            }
        }
    }

    @Override
    public void updateItems(List items) {
        activity.smallPatternView.updatePattern(items);
    }

}
