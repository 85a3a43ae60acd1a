/*
 * Drives pattern-lock setup in PatternLockActivity. The first valid pattern is kept and mirrored
 * in the small preview, and a second matching draw is saved. findIndex maps a sequence code to
 * on-screen messages and a return code. updateItems keeps the preview following the live pattern
 * until a first pattern has been captured.
 */
package com.baidu.lifenote.ui.activity;

import com.baidu.lifenote.R;
import com.baidu.lifenote.ui.helper.GeometryUtil;
import com.baidu.lifenote.ui.widget.ListProcessor;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName PatternLockSetupListener
 * @Description 创建密码手势点集数组的监听器
 */
class PatternLockSetupListener implements ListProcessor {

    final PatternLockActivity activity;
    /**
     * The first drawn pattern; it stays empty until one is captured, and once filled it stops
     * updateItems from mirroring further drawing.
     */
    private List firstPattern;

    PatternLockSetupListener(PatternLockActivity lockactivity) {
        activity = lockactivity;
        firstPattern = new ArrayList();
    }

    @Override
    public int findIndex(int sequence, List pattern) {
        String encodePwd;
        int ret;
        ret = 3;
        switch (sequence) {
            // Sequence 0 with a pattern stores it encoded under golden_pattern, turns the lock on
            // and finishes with 2. With null it asks for a redraw and copies the preview's pattern
            // as the first pattern. Either way it returns 2.
            case 0:
                if (pattern != null) {
                    encodePwd = GeometryUtil.encodePoints(pattern);
                    activity.tipView.setText(R.string.pl_set_pattern_success);
                    activity.preferences.putString("golden_pattern", encodePwd);
                    activity.preferences.putBoolean("patternlock_state", true);
                    activity.finishActivity(2);
                } else {
                    activity.tipView.setText(R.string.pl_redraw_pattern);
                    firstPattern = new ArrayList(activity.smallPatternView.getCurrentPattern());
                }
                ret = 2;
                break;
            // Sequences 1 to 3 show the too-many-nodes, too-few-nodes or mismatch message, reset
            // the preview to the first pattern and return 3.
            case 1:
                activity.tipView.setText(String.format(activity.getString(R.string.pl_err_nodes_overflow), Integer.valueOf(activity.patternView.getMaxNodes())));
                activity.smallPatternView.updatePattern(firstPattern);
                break;
            case 2:
                activity.tipView.setText(String.format(activity.getString(R.string.pl_err_nodes_underflow), Integer.valueOf(activity.patternView.getMinNodes())));
                activity.smallPatternView.updatePattern(firstPattern);
                break;
            case 3:
                activity.tipView.setText(R.string.pl_err_pattern_not_same);
                activity.smallPatternView.updatePattern(firstPattern);
                break;
            default:
                // Any other sequence returns 0 with no UI change.
                ret = 0;
                break;
        }

        return ret;
    }

    @Override
    public void updateItems(List pattern) {
        if (firstPattern.isEmpty()) {
            activity.smallPatternView.updatePattern(pattern);
        }

    }
}
