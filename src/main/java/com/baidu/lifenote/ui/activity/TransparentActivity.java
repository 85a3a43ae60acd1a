/*
 * Invisible host activity that handles two intent actions and finishes for anything else. INSTALL
 * builds either a ConfirmDialog or an ApkInstaller from the task extras. SILENT_LOGIN with a
 * non-empty user id either logs in at once for type 5 or shows a confirmation dialog built from
 * the social type, user name and bduss. A full wake lock is held from onStart to onStop, and
 * onStop also cancels any installer and finishes, so leaving the foreground ends the flow.
 */
package com.baidu.lifenote.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.baidu.lifenote.R;
import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.NoteLog;
import com.baidu.lifenote.install.AbsInstaller;
import com.baidu.lifenote.install.ApkInstaller;
import com.baidu.lifenote.install.ConfirmDialog;
import com.baidu.lifenote.task.DownloadInfo;
import com.baidu.lifenote.util.AccountUtil;
import com.baidu.sapi2.utils.enums.SocialType;

/**
 * 透明Activity
 */
public final class TransparentActivity extends BaseActivity {

    /**
     * Login type from the SILENT_LOGIN intent: 5 logs in directly, 1 selects dialog 6, and any
     * other value selects dialog 5.
     */
    byte loginType;

    Object lock = new Object();

    /** 屏幕锁 */
    private PowerManager.WakeLock wakeLock;

    /** 登录广播监听器 */
    private TransparentLoginReceiver loginReceiver;

    /** 安装器 */
    private AbsInstaller installer;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("");

        Intent intent = getIntent();
        if (null != intent) {
            String action = intent.getAction();
            if ("com.baidu.lifenote.intent.action.INSTALL".equals(action)) {
                // The byte extra is widened to int; a missing extra gives 0, which matches no case
                // and falls through to finish().
                int type = intent.getByteExtra("type", (byte) 0);
                int key = intent.getIntExtra("task_key", 0);
                switch (type) {
                case 1:// 安装确认
                    installer = new ConfirmDialog(this, key);
                    // Returning keeps the activity open while the installer works; only unknown
                    // types reach finish().
                    return;
                case 2:// 本地安装
                    DownloadInfo info = (DownloadInfo) intent.getSerializableExtra("task_extra");
                    String compatibleInfo = intent.getStringExtra("task_appname");
                    installer = new ApkInstaller(this, info, compatibleInfo);
                    return;
                }
            } else if ("com.baidu.lifenote.intent.action.SILENT_LOGIN".equals(action)) {
                // 自动登录
                String userId = intent.getStringExtra("user_id");
                loginType = intent.getByteExtra("type", (byte) 0);
                String userName = intent.getStringExtra("user_name");
                // A missing or empty user id falls through to finish().
                if (!TextUtils.isEmpty(userId)) {
                    switch (loginType) {
                    case 5:
                        silentLogin(loginType, userId);
                        return;
                    default:
                        String socialType = intent.getStringExtra("social_type");
                        String bduss = intent.getStringExtra("user_bduss");
                        Bundle data = new Bundle();
                        // A missing social type defaults to the social_type_baidu string, and
                        // tag_social_type is appended to form the dialog text.
                        if (TextUtils.isEmpty(socialType)) {
                            socialType = getString(R.string.social_type_baidu);
                        }
                        data.putString("social_type", new StringBuilder().append(socialType)
                                .append(getString(R.string.tag_social_type)).toString());
                        data.putString("user_name", userName);
                        data.putString("bduss", bduss);
                        // The dialog cannot be cancelled. Its listener array holds the click
                        // listener first, null second and the dismiss listener third.
                        data.putBoolean("cancelable", false);
                        showCustomDialog(loginType == 1 ? 6 : 5, data, new Object[]
                                { new TransparentLoginDialogListener(this, userId), null,
                                        new TransparentDismissListener(this) });
                        return;
                    }
                }
            }
        }
        // 未处理的情况直接结束
        finish();
    }

    /**
     * 静默登录
     * 
     * @param type
     *            登录类型
     */
    final void silentLogin(byte type, String userId) {
        // Shows a non-cancelable loading dialog with id 2. It registers TransparentLoginReceiver
        // for LOGIN_DONE before calling onLoginSuccess, so the receiver is in place before login
        // completes.
        Bundle data = new Bundle();
        data.putString("msg", getString(R.string.login_loading));
        data.putBoolean("cancelable", false);
        data.putBoolean("canceled_outside", false);
        showCustomDialog(2, data, null);
        loginReceiver = new TransparentLoginReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.baidu.lifenote.action.LOGIN_DONE");
        LocalBroadcastManager.getInstance(this).registerReceiver(loginReceiver, filter);
        // Debug log only when Config.enabled; a null social type is logged as the
        // social_type_baidu string.
        if (Config.enabled) {
            final SocialType socialType = AccountUtil.getSocialType();
            final String userName = AccountUtil.getDisplayName();
            final StringBuilder builder = new StringBuilder();
            builder.append("silent login success socialType= ");
            builder.append(socialType == null ? getString(R.string.social_type_baidu) : socialType.getName());
            builder.append("|userName= ");
            builder.append(userName);
            builder.append("|userId= ");
            builder.append(userId);
            NoteLog.debug("TransparentActivity", builder.toString());
        }
        AccountUtil.onLoginSuccess(this, userId, true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Creates a new full wake lock on every start, tagged with the package name, so the screen
        // stays on while this activity is visible.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK,
                getPackageName());
        wakeLock.acquire();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (null != wakeLock) {
            // Cleared after release so each acquire in onStart is paired with exactly one release
            // here.
            wakeLock.release();
            wakeLock = null;
        }
        if (null != installer) {
            installer.cancel();
        }
        // Finishing on stop means that leaving the screen ends the install or login flow, after
        // any installer has been cancelled.
        finish();
    }

    @Override
    protected void onDestroy() {
        // Only silentLogin sets the receiver, so the install and finish-only paths skip this.
        if (null != loginReceiver) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReceiver);
        }
        super.onDestroy();
    }

}
