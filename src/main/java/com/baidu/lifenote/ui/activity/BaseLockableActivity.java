/*
 * Adds a gesture lock check to the foreground transition that BaseActivity reports. The check runs
 * when the app returns from background, unless a subclass disabled it. If a pattern is stored and
 * the time since the recorded deactivation exceeds autoLockSeconds, it starts PatternLockActivity
 * with request code 7. autoLockSeconds is a shared static that can be changed for one return and
 * goes back to 5 on every resume.
 */
package com.baidu.lifenote.ui.activity;

import android.content.Intent;
import android.text.TextUtils;

import com.baidu.lifenote.util.PreferenceStore;

/**
 * Activity支持：锁定
 */
public abstract class BaseLockableActivity extends BaseThemeActivity {

    /**
     * 锁定时间（秒），每次onResumeFragments()时重置为5
     */
    public static long autoLockSeconds = 5L;

    /**
     * 是否禁用密码手势检查，默认false，即检查
     */
    private boolean lockCheckDisabled = false;

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // super.onResumeFragments runs first and calls onAppEnterForeground through BaseActivity,
        // so a changed lock time is used by that check before being reset here.
        if (autoLockSeconds != 5L) {
            autoLockSeconds = 5L;
        }
    }

    /**
     * 设置是否禁用密码手势检查
     *
     * @param disabled true禁用，false不禁用
     */
    protected void disableLockCheck(boolean disabled) {
        lockCheckDisabled = disabled;
    }

    /**
     * 从后台进入前台时，超过锁定时间则要求验证手势密码
     */
    @Override
    public void onAppEnterForeground() {
        super.onAppEnterForeground();

        // 禁用锁屏，则不进行任何处理
        if (lockCheckDisabled) {
            return;
        }

        // 用户主动行为触发或锁定时间被修改
        if (userAction || autoLockSeconds != 5L) {
            // 密码手势为空，则不进行任何处理。
            String pattern = PreferenceStore.getInstance(getApplicationContext()).getString(
                    "golden_pattern", null);
            // No stored gesture means there is nothing to verify, so no lock screen is shown.
            if (TextUtils.isEmpty(pattern)) {
                return;
            }

            long lastDeactTime = PreferenceStore.getInstance(this).getLong("app_deactivate_time", 0L);
            // app_deactivate_time is written by onAppEnterBackground. For example, with 5 seconds,
            // a return 6000 ms after deactivation locks (6000 > 5000), while exactly 5000 ms does
            // not. The default of 0 makes the elapsed time huge, so the lock shows.
            if ((System.currentTimeMillis() - lastDeactTime) > (autoLockSeconds * 1000)) {
                Intent intent = new Intent(this, PatternLockActivity.class);
                intent.setAction("com.baidu.lifenote.action.PATTERN_CHECK");
                startActivityForResult(intent, 7);
            }
        }
    }
}
