/*
 * Builds the settings screen. Four switchers mirror preference keys, the account rows change with
 * login state, several rows open other activities, and one row starts an update check. The check
 * goes through ClientUpdater with an UpdaterCallback, which stores the result in updateInfo and
 * posts CHECK_UPDATE_DONE to handler. prepareApkPath then derives apkPath, which startDownload
 * reads, so prepareApkPath has to run first. Fields such as updateInfo, apkPath, notLoggedIn and
 * syncStopPending are package-visible, so the listener, handler and task classes built with this
 * activity can share them, and switch states are re-read from preferences on each resume.
 */
package com.baidu.lifenote.ui.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.clientupdate.ClientUpdater;
import com.baidu.clientupdate.appinfo.ClientUpdateInfo;
import com.baidu.lifenote.R;
import com.baidu.lifenote.common.StringUtils;
import com.baidu.lifenote.install.ApkInstaller;
import com.baidu.lifenote.service.SyncService;
import com.baidu.lifenote.statistic.StatisticManager;
import com.baidu.lifenote.statistic.StatisticsUploader;
import com.baidu.lifenote.task.DownloadInfo;
import com.baidu.lifenote.ui.widget.Switcher;
import com.baidu.lifenote.ui.widget.SwitcherListener;
import com.baidu.lifenote.ui.widget.TopBarListener;
import com.baidu.lifenote.ui.widget.TopBarRelativelayout;
import com.baidu.lifenote.util.AccountUtil;
import com.baidu.lifenote.util.PreferenceStore;
import com.baidu.lifenote.util.ServerConfig;
import com.baidu.lifenote.util.StorageUtils;

/**
 * 设置
 * 
 */
public class SettingActivity extends BaseNoteActivity implements View.OnClickListener,TopBarListener {
    /**
     * Also used as the log tag by UpdaterCallback.
     */
    static final String TAG = SettingActivity.class.getSimpleName();

    private RelativeLayout loginLayout;
    private TextView loginUserId;
    private RelativeLayout unloginLayout;
    private Switcher loginSwitcher;
    private RelativeLayout logoutLayout;
    private Switcher voiceRegSwitcher;
    private Switcher photoAlbumSwitcher;
    private Switcher fakeCardSwitcher;
    
    //我的文章
    private View webPublishTitle;
    
    PreferenceStore prefs;
    
    /**
     * Set in refreshAccountState to the negation of AccountUtil.isUnlogin. While it is true, the
     * named account row and the logout row are shown and a tap on the unlogin row is ignored.
     */
    boolean notLoggedIn = false;
    /**
     * Compared with the mode in showLoginDialog to pick the pattern-lock login message instead of
     * the plain one.
     */
    final private static int PATTERN_LOGIN = 1;
    /**
     * Message code that UpdaterCallback sends to handler when a check finishes.
     */
    final static int CHECK_UPDATE_DONE = 1;
    /**
     * Starts false, and in the shown code is only set to true, when logout has to wait for a
     * running sync.
     */
    boolean syncStopPending = false;

    /**
     * A single listener instance is attached to all four switchers in setListeners.
     */
    private SwitcherListener switcherListener = new SettingSwitchListener(this);
    private TopBarRelativelayout topBar;

    /**
     * 音乐设置的新标记
     */
    View musicSelectNew;

    /**
     * 我的文章的新标记
     */
    View webPublishTitleNew;

    /**
     * Last result handed to UpdaterCallback.onCompleted, which may be null. prepareApkPath,
     * startDownload and showUpdateDialog read it.
     */
    ClientUpdateInfo updateInfo;
    /**
     * Set only by prepareApkPath. startDownload copies it into the download info as it stands.
     */
    String apkPath;
    
    /**
     * Registered with LocalBroadcastManager in onCreate for the login-state-changed action and
     * unregistered in onDestroy, so it only hears broadcasts sent inside this app process while
     * the activity exists.
     */
    private BroadcastReceiver loginStateReceiver = new LoginStateReceiver(this);
    
    /**
     * 应用升级handler
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new UpdateCheckHandler(this);

    /**
     * 客户端检查更新
     */
    private ClientUpdater clientUpdater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        prefs = PreferenceStore.getInstance(this);

        // 个人账号
        loginLayout = (RelativeLayout) findViewById(R.id.setting_account_login);
        loginUserId = (TextView) findViewById(R.id.login_user_id);
        unloginLayout = (RelativeLayout) findViewById(R.id.setting_account_unlogin);
        loginSwitcher = (Switcher) findViewById(R.id.login_switcher);
        loginSwitcher.setToggleLater(true);
        logoutLayout = (RelativeLayout) findViewById(R.id.setting_account_logout);

        topBar = (TopBarRelativelayout) findViewById(R.id.topbar_relative_layout);
        topBar.setTitle(R.string.setting_title);
        topBar.setOnTopBarListener(this);
        
        // 语音自动识别
        voiceRegSwitcher = (Switcher) findViewById(R.id.auto_voicereg_switcher);

        // 闪念相册
        photoAlbumSwitcher = (Switcher) findViewById(R.id.photo_album_switcher);

        // 假闪念
        fakeCardSwitcher = (Switcher) findViewById(R.id.fakecard_switcher);

        // 音乐选择
        musicSelectNew = findViewById(R.id.music_select_new);

        // 我的文章
        webPublishTitle = findViewById(R.id.web_publish_title);
        webPublishTitleNew = findViewById(R.id.web_publish_title_new);

        setListeners();

        prefs.registerListener(new SettingPreferenceListener(this, this));
        
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.baidu.lifenote.action.LOGIN_STATE_CHANGED");
        LocalBroadcastManager.getInstance(this).registerReceiver(loginStateReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        removeCustomDialog();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loginStateReceiver);
        super.onDestroy();
    }

    /**
     * 
     * @see android.support.v4.app.FragmentActivity#onResumeFragments()
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Runs on every resume, so changes made in LoginActivity or elsewhere show up when the
        // user comes back.
        refreshAccountState();

        // Bit 1 of setting_news drives the new mark on the music row and bit 0 the one on the web
        // publish row. The marks are only shown here and only hidden in onClick.
        if (prefs.isFlagBitSet("setting_news", 1)) {
            musicSelectNew.setVisibility(View.VISIBLE);
        }

        if (prefs.isFlagBitSet("setting_news", 0)) {
            webPublishTitleNew.setVisibility(View.VISIBLE);
        }

        // 文章发布显示
        int count = PreferenceStore.getInstance(this).getIntOrDefault("web_publish_content_show_count", -1);
        // A missing value reads as -1, which keeps the web publish row hidden. Its click listener
        // is attached only here, so a hidden row never gets one.
        if (count >= 0) {
            webPublishTitle.setVisibility(View.VISIBLE);
            webPublishTitle.setOnClickListener(this);
        }
    }

    final void refreshAccountState() {
        notLoggedIn = !AccountUtil.isUnlogin(this);

        refreshSettings();

        if (notLoggedIn) {
            // The label is the social type's name, or the default social-type string when
            // getSocialType returns null, followed by " : " and the display name.
            loginUserId.setText((AccountUtil.getSocialType() == null ? getString(R.string.social_type_baidu) : AccountUtil.getSocialType().getName()) + " : " + AccountUtil.getDisplayName());
            unloginLayout.setVisibility(View.GONE);
            loginLayout.setVisibility(View.VISIBLE);
            logoutLayout.setVisibility(View.VISIBLE);
        } else {
            unloginLayout.setVisibility(View.VISIBLE);
            loginLayout.setVisibility(View.GONE);
            logoutLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_account_unlogin:
                // The unlogin row does nothing while notLoggedIn is true. A silent login is tried
                // next, and LoginActivity opens, with the statistic recorded, only when that
                // attempt returns false.
                if (notLoggedIn) {
                    return;
                }
                if (AccountUtil.trySilentLogin(this, (byte) 0)) {
                    return;
                }
                startLogin((byte) 0);
                // 百度登录
                StatisticManager.appendType(SettingActivity.this, "300016", "login_setting");
                break;
            case R.id.pattern_lock_layout:
                // Tapping anywhere on the row toggles its switcher, and the voice, album and
                // fake-card rows work the same way.
                loginSwitcher.toggle();
                break;
            case R.id.setting_account_logout:
                showLogoutDialog();
                // The account rows are refreshed right after the dialog is shown, before the user
                // answers it.
                refreshAccountState();
                break;
            case R.id.auto_voicereg:
                voiceRegSwitcher.toggle();
                break;
            case R.id.music_select_layout:
                // The new mark is hidden only when updateFlagBit returns true; the activity is
                // started either way.
                if (prefs.updateFlagBit("setting_news", 1, true, false)) {
                    musicSelectNew.setVisibility(View.GONE);
                }
                startActivity(new Intent(this, MusicSelActivity.class));
                StatisticManager.appendId(this, "300032");
                break;
            case R.id.general_photo_album:
                photoAlbumSwitcher.toggle();
                break;
            case R.id.general_fakecard:
                fakeCardSwitcher.toggle();
                break;
            case R.id.contact_title: {
                Intent intent = new Intent(this, BrowserActivity.class);
                intent.putExtra("extra_url_type", 1);
                startActivity(intent);
            }
                break;
            case R.id.qa_title: {
                Intent intent = new Intent(this, BrowserActivity.class);
                intent.putExtra("extra_url_type", 2);
                startActivity(intent);
            }
                break;
            case R.id.function_title: {
                // The guide-done flag is reset to false before the guide is opened from inside the
                // app.
                prefs.putBoolean("is_guide_done", false);
                Intent intent = new Intent(this, GuideActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                intent.putExtra("action_in_app", true);
                startActivity(intent);
            }
                break;
            case R.id.update_title:
                checkUpdate(true);
                break;
            case R.id.about_title:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case R.id.web_publish_title: {
                if (prefs.updateFlagBit("setting_news", 0, true, false)) {
                    webPublishTitleNew.setVisibility(View.GONE);
                }

                // The URL is null when none is saved and is passed on unchanged.
                String url = prefs.getString("web_publish_url", null);
                Intent intent = new Intent(this, BrowserActivity.class);
                intent.putExtra("extra_url_type", 0);
                intent.putExtra("extra_title", getString(R.string.web_publish_title));
                intent.putExtra("extra_url", url);
                startActivity(intent);
                break;
            }
            case R.id.logup_title:
                // Starts the statistics upload with true and shows a fixed toast at once; nothing
                // here waits for the upload result.
                StatisticsUploader.getInstance(this).upload(true);
                showToast("正在发送日志", Toast.LENGTH_SHORT);
                break;
        }
    }

    /**
     * @see com.baidu.lifenote.ui.activity.BaseNoteActivity#handleSyncEvent(android.content.Context,
     *      android.content.Intent)
     */
    @Override
    protected boolean handleSyncEvent(Context c, Intent intent) {
        return false;
    }

    /**
     * Each row with a switcher gets two hooks: the row's click toggles the switcher in onClick,
     * and the switcher reports its changes to the shared switcherListener.
     */
    private void setListeners() {
        loginLayout.setOnClickListener(this);

        unloginLayout.setOnClickListener(this);
        findViewById(R.id.pattern_lock_layout).setOnClickListener(this);
        loginSwitcher.setOnSwitcherChangeListener(switcherListener);

        logoutLayout.setOnClickListener(this);

        findViewById(R.id.auto_voicereg).setOnClickListener(this);
        voiceRegSwitcher.setOnSwitcherChangeListener(switcherListener);

        findViewById(R.id.music_select_layout).setOnClickListener(this);

        findViewById(R.id.general_photo_album).setOnClickListener(this);
        photoAlbumSwitcher.setOnSwitcherChangeListener(switcherListener);

        findViewById(R.id.general_fakecard).setOnClickListener(this);
        fakeCardSwitcher.setOnSwitcherChangeListener(switcherListener);

        findViewById(R.id.contact_title).setOnClickListener(this);
        findViewById(R.id.qa_title).setOnClickListener(this);
        findViewById(R.id.function_title).setOnClickListener(this);
        findViewById(R.id.update_title).setOnClickListener(this);
        findViewById(R.id.about_title).setOnClickListener(this);
        findViewById(R.id.logup_title).setOnClickListener(this);
    }

    /**
     * The mode byte is passed to LoginActivity under login_from.
     */
    final void startLogin(byte mode) {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("login_from", mode);
        startActivity(intent);
    }

    /**
     * Shows dialog kind 3 with login and cancel buttons. The mode and cancelTitle go to the
     * SettingActionDialogListener passed along with the dialog.
     */
    void showLoginDialog(String cancelTitle, byte mode) {
        Bundle args = new Bundle();
        args.putString("title", getString(R.string.dialog_button_title));
        args.putString("msg", getString((mode == PATTERN_LOGIN) ? R.string.dialog_msg_pattern_login : R.string.dialog_msg_login));
        args.putString("positive", getString(R.string.dialog_login_title));
        args.putString("negative", getString(R.string.dialog_button_cancel));
        args.putBoolean("cancelable", true);
        args.putBoolean("need_guide", true);
        showCustomDialog(3, args, new Object[] {new SettingActionDialogListener(this, mode, cancelTitle)});
    }

    /**
     * When a sync is running, a wait dialog is shown and LogoutTask runs on a new thread.
     * syncStopPending is set before start(), so the task sees it. With no sync, logout runs at
     * once and the dialog is removed.
     */
    final void startLoginFlow() {
        if (SyncService.isSyncing()) {
            showWaitSyncDialog();
            syncStopPending = true;
            new Thread(new LogoutTask(this)).start();
        } else {
            AccountUtil.logout(this, AccountUtil.LoginMode.USER_LOGIN, (byte) 0);
            removeCustomDialog();
        }
    }

    /**
     * The confirmation uses dialog kind 3, like the login prompt, with a
     * SettingClearDialogListener passed for its buttons.
     */
    private void showLogoutDialog() {
        Bundle args = new Bundle();
        args.putString("title", getString(R.string.dialog_button_title));
        args.putString("msg", getString(R.string.dialog_logout_title));
        args.putString("positive", getString(R.string.dialog_button_confirm));
        args.putString("negative", getString(R.string.dialog_button_cancel));
        args.putBoolean("cancelable", true);
        showCustomDialog(3, args, new Object[] {new SettingClearDialogListener(this)});
    }

    private void showWaitSyncDialog() {
        // Any dialog already shown is removed first, so the wait dialog takes its place. It is not
        // cancelable, not cancelled by a touch outside, and has no listener.
        removeCustomDialog();
        final Bundle args = new Bundle();
        args.putString("msg", getString(R.string.wait_to_stop_sync));
        args.putBoolean("cancelable", false);
        args.putBoolean("canceled_outside", false);
        showCustomDialog(2, args, null);
    }

    private void refreshSettings() {
        refreshPatternLock();
        refreshVoiceReg();
        refreshPhotoAlbum();
        refreshFakeCard();
    }

    final void refreshPatternLock() {
        // The lock shows as on only when patternlock_state is true and golden_pattern is not
        // blank; for example, a true state with an empty pattern shows as off. setToggle is only
        // called when the shown state differs.
        boolean patternLock = prefs.getBoolean("patternlock_state", false) && !StringUtils.isBlank(prefs.getString("golden_pattern", ""));
        if (loginSwitcher.isChecked() != patternLock) {
            loginSwitcher.setToggle(patternLock, false);
        }
    }

    /**
     * Defaults differ: voice recognition reads as off when its key is missing, while the album and
     * fake-note switches read as on.
     */
    final void refreshVoiceReg() {
        voiceRegSwitcher.setToggle(prefs.getBoolean("voice_auto_reg", false), false);
    }

    final void refreshPhotoAlbum() {
        photoAlbumSwitcher.setToggle(prefs.getBoolean("photo_album_state", true), false);
    }

    final void refreshFakeCard() {
        fakeCardSwitcher.setToggle(prefs.getBoolean("fake_note_enabled", true), false);
    }

    /**
     * 通过网络检查新版本，触发更新
     * 
     * @param inititive
     *            --是否主动点击按钮触发
     */
    public void checkUpdate(final boolean inititive) {
        // Server config sync starts before every check, whether the user started it or not.
        ServerConfig.getInstance(this).startSync();
        PreferenceStore.getInstance(this).putBoolean("is_update_inititive", inititive);
        // The updater is created once, from the application context, and reused by later checks.
        if (clientUpdater == null) {
            clientUpdater = ClientUpdater.getInstance(getApplicationContext());
        }
        // NetworkCheckRunner is posted to handler only when the user asked for the check.
        if (inititive) {
            handler.post(new NetworkCheckRunner(this));
        }
        clientUpdater.setOsName("lifenote");
        clientUpdater.setTypeId("0");
        clientUpdater.setFrom("111");
        // The result comes back through UpdaterCallback.onCompleted, which posts CHECK_UPDATE_DONE
        // to handler.
        clientUpdater.checkUpdate(new UpdaterCallback(this));
    }

    /**
     * 获取apk的存储路径
     * 
     * @return 是否获取到路径
     */
    final boolean prepareApkPath() {
        // Example: with mVercode 25 and an update directory D, apkPath becomes D/lifenote_25.apk.
        // Without update info or a directory it returns false and apkPath keeps its previous
        // value.
        if (updateInfo != null) {
            String dir = StorageUtils.getUpdateDirectory(this);
            if (dir != null) {
                apkPath = dir + "/" + "lifenote_" + updateInfo.mVercode + ".apk";
                return true;
            }
        }
        return false;
    }

    void startDownload(final boolean autoInstall, final boolean wifiOnly) {
        // Does nothing without update info. apkPath is used as it stands, so prepareApkPath must
        // already have set it. The ApkInstaller is created and not kept.
        if (updateInfo != null) {
            DownloadInfo info = new DownloadInfo();
            info.url = updateInfo.mDownurl;
            info.md5 = updateInfo.mApkMd5;
            info.path = apkPath;
            info.autoStart = autoInstall;
            info.wifiOnly = wifiOnly;
            new ApkInstaller(this, info, getString(R.string.app_name));
        }
    }

    final void showUpdateDialog() {
        Bundle args = new Bundle();
        // The update result goes to dialog kind 4 as a serializable argument.
        args.putSerializable("update_info", updateInfo);
        showCustomDialog(4, args, new Object[] {new SettingUpdateDialogListener(this)});
    }

    @Override
    public void onReturnPressedListener() {
        finish();
    }

    @Override
    public void onFunctionPressedListener() {
    }
}
