/*
 * Runs the main note screen: a list with a pinned weather header, a sliding user menu, a
 * note-creation bar, and header buttons that narrow the list by template, note type or search
 * result. Refreshes, weather results and update results are sent as messages to handler so the UI
 * thread applies them. Slow work goes to a single-thread executor or to the HandlerThread lent to
 * the list adapter. Save, delete, sync, login, connectivity and storage broadcasts mostly end in
 * postRefresh. The filter methods keep at most one of templateFilter, noteTypeFilter and
 * searchKeywords set.
 */
package com.baidu.lifenote.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.TransitionDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.clientupdate.ClientUpdater;
import com.baidu.clientupdate.IClientUpdaterCallback;
import com.baidu.clientupdate.appinfo.AppSearchInfo;
import com.baidu.clientupdate.appinfo.ClientUpdateInfo;
import com.baidu.clientupdate.appinfo.RecommandAppInfo;
import com.baidu.lifenote.CreateNoteParam;
import com.baidu.lifenote.R;
import com.baidu.lifenote.audio.AudioPlayer;
import com.baidu.lifenote.common.AppInfoUtil;
import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.ImageSize;
import com.baidu.lifenote.common.ImageUtil;
import com.baidu.lifenote.common.NetworkUtil;
import com.baidu.lifenote.common.NoteLog;
import com.baidu.lifenote.common.NoteUtils;
import com.baidu.lifenote.common.StringUtils;
import com.baidu.lifenote.common.TimeUtil;
import com.baidu.lifenote.helper.Draft;
import com.baidu.lifenote.install.ApkInstaller;
import com.baidu.lifenote.service.NoteService;
import com.baidu.lifenote.service.SyncPhotoService;
import com.baidu.lifenote.service.SyncService;
import com.baidu.lifenote.statistic.StatisticManager;
import com.baidu.lifenote.statistic.StatisticsUploader;
import com.baidu.lifenote.task.AladdinHandler;
import com.baidu.lifenote.task.DownloadInfo;
import com.baidu.lifenote.task.ResultListener;
import com.baidu.lifenote.task.WebPublishedTask;
import com.baidu.lifenote.type.Note;
import com.baidu.lifenote.type.NoteType;
import com.baidu.lifenote.ui.adapter.NoteItemListener;
import com.baidu.lifenote.ui.adapter.NoteListAdapter;
import com.baidu.lifenote.ui.fragment.CreateNoteBar;
import com.baidu.lifenote.ui.fragment.NoteCreationController;
import com.baidu.lifenote.ui.helper.HeaderBarController;
import com.baidu.lifenote.ui.helper.NoteCache;
import com.baidu.lifenote.ui.helper.NoteCreateHelper;
import com.baidu.lifenote.ui.helper.NoteLoader;
import com.baidu.lifenote.ui.helper.SyncHelper;
import com.baidu.lifenote.ui.helper.TemplateManager;
import com.baidu.lifenote.ui.helper.TipInfo;
import com.baidu.lifenote.ui.helper.WeatherIconManager;
import com.baidu.lifenote.ui.helper.WeatherInfo;
import com.baidu.lifenote.ui.widget.BannerListener;
import com.baidu.lifenote.ui.widget.ExtendedListView;
import com.baidu.lifenote.ui.widget.FloatingBanner;
import com.baidu.lifenote.ui.widget.OnPositionChangedListener;
import com.baidu.lifenote.ui.widget.OnPinnedPositionChangeListener;
import com.baidu.lifenote.ui.widget.SlideDetectListener;
import com.baidu.lifenote.ui.widget.ThemePopupWindow;
import com.baidu.lifenote.ui.widget.TouchDetectView;
import com.baidu.lifenote.ui.widget.UserHomeView;
import com.baidu.lifenote.util.AccountUtil;
import com.baidu.lifenote.util.LocationHelper;
import com.baidu.lifenote.util.PreferenceManager;
import com.baidu.lifenote.util.PreferenceStore;
import com.baidu.lifenote.util.ServerConfig;
import com.baidu.lifenote.util.StorageUtils;
import com.baidu.sapi2.utils.enums.SocialType;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends BaseNoteActivity implements
        android.view.View.OnClickListener, AbsListView.OnScrollListener, ResultListener,
        NoteItemListener, NoteCreationController, SlideDetectListener,
        OnPinnedPositionChangeListener, OnPositionChangedListener,
        BannerListener {

    public static final String TAG = HomeActivity.class.getSimpleName();

    /**
     * Keys under which onSaveInstanceState stores the crop flag and the pending photo URI.
     * onRestoreInstanceState reads them back, so a camera or gallery round trip still finds both
     * values if the activity was recreated while the other app was in front.
     */
    public static final String KEY_CROP_IMAGE_STATE = "crop_image_state";
    public static final String KEY_PHOTO_URI_STATE = "photo_uri_state";

    /**
     * Extra names used on the intents built here for NoteEditActivity, NoteShowActivity and
     * NoteService. EXTRA_NOTE_GUID is also read back from broadcast intents in handleSyncEvent,
     * and EXTRA_AUTO_SYNC is read and then removed in handleLaunchIntent.
     */
    public static final String EXTRA_CREATE_TYPE = "create_type";
    public static final String EXTRA_AUTO_SYNC   = "auto_sync";
    public static final String EXTRA_NOTE_GUID   = "note_guid";
    public static final String EXTRA_NOTE_TYPE   = "note_type";
    public static final String EXTRA_INTO_FROM   = "into_from";

    /**
     * Bundle key for templateFilter. onCreate reads it before initViews, so a restored template
     * filter is already in place when the header and list are first configured.
     */
    public static final String KEY_FILTER_TEXT   = "template_filter_text";

    public static boolean launchFlag = false;
    String noteTypeFilter;

    /**
     * Codes for messages sent to handler. MSG_REFRESH_NOTE carries an int in arg1 and sometimes a
     * note guid in obj. MSG_FETCH_WEATHER carries a WeatherInfo, a TipInfo or nothing.
     * MSG_UPDATE_VERSION carries the patch size and the ClientUpdateInfo, and MSG_FLOATING_BANNER
     * a banner type ordinal and a title.
     */
    private static final int MSG_SAVE_NOTE_DONE = 1;
    private static final int MSG_REFRESH_NOTE   = 2;
    private static final int MSG_FETCH_WEATHER  = 3;
    private static final int MSG_UPDATE_VERSION   = 5;
    private static final int MSG_FLOATING_BANNER  = 11;

    /**
     * Bit flags kept in weatherState. updateWeatherViews ends a weather round only when both bits
     * are set (value 3). showWeatherError shows its error only while neither bit is set (value 0).
     */
    private static final int WEATHER_STATE_WEATHER     = 0x1;
    private static final int WEATHER_STATE_PM25        = 0x2;

    /**
     * Startup delays used by scheduleStartupTasks: HomeRefreshRunnable is posted 5000 ms and
     * HomeUpdateRunnable 3000 ms after onCreate.
     */
    static final long  REFRESH_DELAY_MS    = 5000L;
    static final long  UPDATE_DELAY_MS     = 3000L;

    /**
     * Delay in ms passed to scheduleSync when a launch or a login asks for a sync, so
     * EnableSyncTask runs one second later.
     */
    static final int   UPDATE_DELAY_SHORT  = 1000;

    /**
     * Request codes for startActivityForResult. onActivityResult switches on requestCode cast to
     * byte, so only its low eight bits are compared: a code of 257 would match REQUEST_PICK_PHOTO.
     */
    static final int REQUEST_PICK_PHOTO = 1;
    static final int REQUEST_TAKE_PHOTO = 2;
    static final int REQUEST_CROP_PHOTO = 3;

    static final int REQUEST_SEARCH_NOTE = 10;

    /**
     * pendingUpdate must be true for onSaveDone to show the update dialog. volatile makes a write
     * on one thread visible to reads on another.
     */
    volatile boolean pendingUpdate = false;
    volatile boolean updating = false;

    /**
     * Set when the user starts a sync by pulling the list. SYNC_STARTED and SYNC_DONE treat it
     * like sync type 1, showing the progress bar and the result toasts. SYNC_DONE and a login
     * reset it to false.
     */
    boolean manualSyncRequested = false;
    // refreshing is guarded by syncLock: one HomeRefreshTask runs at a time.
    volatile boolean refreshing = false;
    volatile boolean cursorChanging = false;
    boolean syncEnabled = false;
    // keyword of the active search, set with searchKeywords
    String searchInput;
    TextView emptyTextView;
    private ImageView emptyImageView;

    SlidingMenu  slidingMenu;
    View    emptyView;

    ImageView screenShotView;
    TextView  titleView;
    private View mainView;

    private ImageView avatarView;
    ExtendedListView  noteListView;
    private View      syncProgressView;

    /**
     * A single TransitionDrawable is set as the background of both the creation container and the
     * button list container, so any transition run on it shows on both at once.
     */
    TransitionDrawable transitionDrawable;

    private ImageView replayButton;

    private HeaderBarController headerBarController;

    private TextView userNameView;
    NoteListAdapter  noteListAdapter;
    private CreateNoteBar createNoteBar;

    /**
     * Output URI for the camera, set by handleImagePick. A gallery pick replaces it with the
     * returned URI, and every pick or take result clears it at the end. It is saved and restored
     * with the instance state.
     */
    private Uri    photoUri;

    UserHomeView   userHomeView;

    private ImageView backButton;

    private ImageView leftButton;

    private ImageView rightButton;

    private ImageView searchButton;

    /**
     * Created in onCreate and shut down in onDestroy. Being single-threaded, it runs the
     * large-image and share tasks from postToExecutor one at a time, in the order posted, off the
     * UI thread.
     */
    private ExecutorService executor;

    private View weatherHeaderBar;
    private ImageView weatherIcon;
    private TextView  weatherInfo;
    private TextView  weatherCity;
    private TextView  weatherTemperature;
    private TextView  weatherQualityValue;
    private TextView  weatherQualityLevel;
    private TextView  weatherUpdateTip;
    private View      scrollBarPanel;
    private View      headerBar;

    // scroll bar
    private TextView scrollBarCreateDate;
    private TextView scrollBarCreateTime;
    /**
     * Formats for the scroll bar panel: timeFormat is always shown, while dateFormat is shown only
     * for notes not created today, as yyyy.MM.dd above HH:mm.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

    // note filter
    String templateFilter;         // Template filter
    String[] searchKeywords;       // Search filter

    /**
     * The cache behind the list adapter. It is null until a load delivers one through
     * setNoteCache, and onPostCreate requests the first load only while it is still null.
     */
    NoteCache noteCache;

    PreferenceStore    prefs;
    private HomePreferenceListener preferenceListener;

    private ThemePopupWindow themePopup;
    /**
     * Compiled on the first formatTemperature call and reused after that.
     */
    private Pattern[] tempPatterns;
    private ClientUpdater clientUpdater ;
    /**
     * Target file of the downloaded update APK. prepareApkPath sets it, and it stays null until
     * that runs, which keeps onAppEnterBackground from downloading.
     */
    String apkPath;

    private TouchDetectView touchDetectView;

    /**
     * Holds WEATHER_STATE_* bits for the current weather round. loadWeather resets it to 0 each
     * time it starts a round.
     */
    byte   weatherState;
    /**
     * True when the chosen image should be cropped into the user photo rather than become a note.
     * handleImagePick sets it, handleImageResult reads it, and it survives recreation through the
     * saved state.
     */
    private boolean cropImageState;
    /**
     * Set just before the crop activity is launched. If the state is saved while it is set,
     * onSaveInstanceState clears userAction. onStop resets it.
     */
    private boolean launchingExternal = false;
    /**
     * True while a weather round is running; loadWeather ignores further calls until
     * showWeatherError, or updateWeatherViews with both results in, sets it back to false.
     */
    private volatile boolean weatherLoading;

    FloatingBanner floatingBanner;

    /**
     * Each runnable is created once and kept, so onDestroy can remove the same instances that were
     * posted to handler.
     */
    private Runnable updateRunnable;
    private Runnable refreshRunnable;

    /**
     * Background looper thread handed to NoteListAdapter. It is started in onCreate, before any
     * NoteCache can arrive through setNoteCache, and quit in onDestroy.
     */
    private HandlerThread workThread;

    /**
     * Latest result from checkForUpdate, or null while none has arrived. Every update path checks
     * it before using it.
     */
    ClientUpdateInfo updateInfo = null ;
    final Object lock = new Object();

    /**
     * Builds apkPath in the update directory from the version code: version code 120 gives
     * ".../lifenote_120.apk". It returns false and leaves apkPath as it was when there is no
     * update info or no directory.
     */
    final boolean prepareApkPath() {
        if (updateInfo != null) {
            final String saveDir = StorageUtils
                    .getUpdateDirectory(this);
            if (saveDir != null) {
                apkPath = saveDir + "/lifenote_" + updateInfo.mVercode
                        + ".apk";
                return true;
            }
        }
        return false;
    }

    /**
     * Hands the download to ApkInstaller with the update's URL and MD5 and the path from
     * prepareApkPath. quite becomes autoStart and wifionly becomes wifiOnly. The installer object
     * is not kept, and without updateInfo nothing happens.
     */
    void downloadUpdate(final boolean quite, final boolean wifionly) {
        if (updateInfo != null) {
            DownloadInfo downloadInfo = new DownloadInfo();
            downloadInfo.url = updateInfo.mDownurl;
            downloadInfo.md5 = updateInfo.mApkMd5;
            downloadInfo.path = apkPath;
            downloadInfo.autoStart = quite;
            downloadInfo.wifiOnly = wifionly;
            new ApkInstaller(this, downloadInfo, getString(R.string.app_name));
        }
    }

    /**
     * Opens custom dialog 4 with the update info in its arguments and an UpdateDialogListener to
     * handle the buttons.
     */
    final void showUpdateDialog() {
        Bundle args = new Bundle();
        args.putSerializable("update_info", updateInfo);
        showCustomDialog(4, args,
                new Object[] { new UpdateDialogListener(this)});
    }

    /**
     * Does nothing for a logged-in user. Otherwise it shows the confirm/cancel dialog 3, whose
     * buttons go to HomeLoginDialogListener.
     */
    final void showLoginDialog() {
        if (AccountUtil.isUnlogin(this)) {
            Bundle args = new Bundle();
            args.putString("msg", getString(R.string.login_dialog_msg));
            args.putString("positive", getString(R.string.dialog_button_continue));
            args.putString("negative", getString(R.string.dialog_button_cancel));
            showCustomDialog(3, args, new Object[] {new HomeLoginDialogListener(this)});
        }
    }

    /**
     * Starts a quiet background download of an update. It needs user action, fewer than 3 earlier
     * prompts (update_shown_times), and at least 86,400,000 ms (one day) since update_time_stamp.
     * The server version code must parse as an int, and the method returns if it does not.
     */
    @Override
    public void onAppEnterBackground() {
        super.onAppEnterBackground();
        if (userAction) {
            if (PreferenceStore.getInstance(this).getIntOrDefault(
                    "update_shown_times", 0) < 3) {
                long timeStamp = PreferenceStore.getInstance(this).getLong(
                        "update_time_stamp", 0L);
                if ((System.currentTimeMillis() - timeStamp) >= 24 * 60 * 60 * 1000
                        && updateInfo != null) {
                    int newVercode = 0;
                    try {
                        newVercode = Integer.parseInt(updateInfo.mVercode);
                    } catch (Exception e) {
                        if (Config.enabled) {
                            NoteLog.error(TAG, "onAppEnterBackground" + " e: " + e.getMessage());
                        }
                        return;
                    }
                    int oldVercode = AppInfoUtil.getVersionCode(this);
                    // A download also needs an installed version lower than the server one, a
                    // known apkPath and a valid network, plus either the file already on disk or a
                    // Wi-Fi link. On 3G with no file yet, nothing happens. On 3G with the file
                    // present, downloadUpdate(true, true) runs.
                    if (oldVercode < newVercode) {
                        if (apkPath != null
                                && (new File(apkPath).exists() ||
                                NetworkUtil.getNetworkType(this) == NetworkUtil.NetworkType.TYPE_WIFI)
                                && NetworkUtil.getNetworkType(this) != NetworkUtil.NetworkType.TYPE_INVALID) {
                            // On 2G or 3G the download is limited to Wi-Fi, and the counter and
                            // timestamp are not advanced, so the next background entry can try
                            // again. On other networks the counter grows by one and the one-day
                            // wait restarts.
                            boolean smallFlow = NetworkUtil
                                    .getNetworkType(this) == NetworkUtil.NetworkType.TYPE_2G
                                    || NetworkUtil
                                            .getNetworkType(this) == NetworkUtil.NetworkType.TYPE_3G;
                            downloadUpdate(true, smallFlow);
                            if (!smallFlow) {
                                final int showTimes = PreferenceStore
                                        .getInstance(this).getIntOrDefault(
                                                "update_shown_times", 0) + 1;
                                PreferenceStore.getInstance(this).putInt(
                                        "update_shown_times", showTimes);
                                PreferenceStore.getInstance(this).putLong(
                                        "update_time_stamp",
                                        System.currentTimeMillis());
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * The order of steps matters here. The work thread starts before anything can deliver a
     * NoteCache. The saved filter is read before initViews builds the header from it. prefs is
     * assigned before initViews and scheduleStartupTasks read it. initSlidingMenu runs before
     * handleLaunchIntent calls slidingMenu.showContent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        workThread = new HandlerThread("WorkThread");
        workThread.start();
        if (savedInstanceState != null) {
            templateFilter = savedInstanceState.getString(KEY_FILTER_TEXT);
        }
        sendBroadcast(new Intent("com.baidu.lifenote.intent.action.MAIN_LAUNCH"));
        NoteLoader.getInstance(getApplicationContext()).startLoading();
        SyncHelper.getInstance(getApplicationContext()).startSync();
        setContentView(R.layout.activity_home);
        initSlidingMenu();
        preferenceListener = new HomePreferenceListener(this, this);
        prefs = PreferenceStore.getInstance(getApplicationContext());
        prefs.registerListener(preferenceListener);
        PreferenceManager.getInstance(getApplicationContext())
        .addListener(preferenceListener);
        // Created before any task can be posted. postToExecutor quietly drops runnables while
        // executor is null.
        executor = Executors.newSingleThreadExecutor();
        initViews();
        refreshUserInfo();
        if (themePopup == null) {
            themePopup = new ThemePopupWindow(this);
        }
        themePopup.setThemeClickListener(this);

        // The connectivity receiver uses the global registry and the login receiver uses
        // LocalBroadcastManager. onDestroy removes each from the same registry it was added to.
        final IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, filter);
        final IntentFilter accountFilter = new IntentFilter();
        accountFilter.addAction("com.baidu.lifenote.action.LOGIN_STATE_CHANGED");
        LocalBroadcastManager.getInstance(this).registerReceiver(
                loginReceiver, accountFilter);
        handleLaunchIntent(getIntent());
        checkContacts();
        scheduleStartupTasks();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleLaunchIntent(intent);
    }

    /**
     * The menu behind the content is a UserHomeView and can be dragged open from anywhere on
     * screen. Its open, opened and close events each go to a separate helper listener that holds
     * this activity.
     */
    private void initSlidingMenu() {
        slidingMenu = new SlidingMenu(this);
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        slidingMenu.setShadowDrawable(R.drawable.shadow);
        slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        slidingMenu.setFadeDegree(0.35f);
        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        userHomeView = new UserHomeView(this);
        slidingMenu.setMenu(userHomeView);
        slidingMenu.setOnOpenListener(new HomeMenuAudioListener(this));
        slidingMenu.setOnOpenedListener(new HomeMenuHeadAnimationListener(this));
        slidingMenu.setOnCloseListener(new HomeMenuSaveUserPropListener(this));
    }

    /**
     * Shows the silent-login banner if it is due, then posts the delayed startup runnables. The
     * update runnable is posted only while web_publish_content_show_count is below 0. Its default
     * of -1 means it keeps running on each launch until toUI stores a web-publish result and sets
     * the count to 0.
     */
    private void scheduleStartupTasks() {
        showSilentLoginTip(); // Show silent login tip.
        if (prefs.getIntOrDefault("web_publish_content_show_count", -1) < 0) {
            if (updateRunnable == null) {
                updateRunnable = new HomeUpdateRunnable(this);
            }
            handler.postDelayed(updateRunnable, UPDATE_DELAY_MS);
        }
        if (refreshRunnable == null) {
            refreshRunnable = new HomeRefreshRunnable(this);
        }
        handler.postDelayed(refreshRunnable, REFRESH_DELAY_MS);
    }

    /**
     * Looks up the views and wires the click, scroll and pull listeners. Both creation backgrounds
     * share transitionDrawable. On a fresh start noteListAdapter is still null here, and
     * setNoteCache installs the real adapter later.
     */
    private void initViews() {
        createNoteBar = (CreateNoteBar)
                getSupportFragmentManager().findFragmentById(R.id.create_note_pannel);
        transitionDrawable = (TransitionDrawable) getResources().getDrawable(
                R.drawable.create_fragment_transition);
        findViewById(R.id.note_create_fragment_container).
                setBackgroundDrawable(transitionDrawable);
        findViewById(R.id.note_button_list_container).
                setBackgroundDrawable(transitionDrawable);
        floatingBanner = (FloatingBanner) findViewById(R.id.floating_banner);
        floatingBanner.setOnBannerListner(this);

        screenShotView = (ImageView) findViewById(R.id.screen_shot_view);

        mainView = findViewById(R.id.home_main_view);
        // user info view
        avatarView = (ImageView) findViewById(R.id.home_header_avatar_btn);
        avatarView.setOnClickListener(this);

        backButton = (ImageView) findViewById(R.id.home_header_back_btn);
        backButton.setOnClickListener(this);

        leftButton = (ImageView) findViewById(R.id.home_header_left_btn);
        leftButton.setOnClickListener(this);

        rightButton = (ImageView) findViewById(R.id.home_header_right_btn);
        rightButton.setOnClickListener(this);

        headerBar = findViewById(R.id.home_header_bar);
        headerBar.setOnClickListener(this);

        replayButton= (ImageView) findViewById(R.id.home_header_replay_btn);
        replayButton.setOnClickListener(this);

        searchButton = (ImageView) findViewById(R.id.home_header_search_btn);
        searchButton.setOnClickListener(this);

        syncProgressView = findViewById(R.id.home_header_sync_progress);
        userNameView = (TextView) findViewById(R.id.home_header_user_name_textview);
        titleView = (TextView) findViewById(R.id.home_header_title_textview);

        headerBarController = new HeaderBarController(headerBar, avatarView);
        emptyView = findViewById(R.id.empty_view);
        emptyImageView = (ImageView) findViewById(R.id.empty_image_view);
        emptyTextView = (TextView) findViewById(R.id.empty_text_view);
        noteListView = (ExtendedListView) findViewById(R.id.note_list);
        final LayoutInflater inflater = getLayoutInflater();

        weatherHeaderBar = findViewById(R.id.weather_header_bar);
        weatherIcon = (ImageView) weatherHeaderBar.findViewById(R.id.home_weather_header_icon);
        weatherInfo = (TextView) weatherHeaderBar.findViewById(R.id.home_weather_header_info);
        weatherCity = (TextView) weatherHeaderBar.findViewById(R.id.home_weather_header_city);
        weatherTemperature = (TextView) weatherHeaderBar.findViewById(R.id.home_weather_header_temperature);
        weatherQualityValue = (TextView) weatherHeaderBar.findViewById(R.id.home_weather_header_quality_value);
        weatherQualityLevel = (TextView) weatherHeaderBar.findViewById(R.id.home_weather_header_quality_level);
        weatherUpdateTip = (TextView) weatherHeaderBar.findViewById(R.id.home_weather_update_tip);

        touchDetectView = (TouchDetectView) findViewById(R.id.note_touch_detect);
        touchDetectView.setOnSlideDetectListener(this);

        scrollBarPanel = inflater.inflate(R.layout.scroll_bar_panel, noteListView, false);
        scrollBarCreateDate = (TextView) scrollBarPanel.findViewById(R.id.scrollbarpanel_createdate);
        scrollBarCreateTime = (TextView) scrollBarPanel.findViewById(R.id.scrollbarpanel_createtime);

        final int headerHeight = getResources().getDimensionPixelSize(R.dimen.home_header_bar_height);
        final int pannelHeight = getResources().getDimensionPixelSize(R.dimen.create_note_pannel_height);

        // This spacer is as tall as the header bar plus 2 dp, so the first note starts below the
        // header bar that lies over the list.
        View emptyHeader = new View(this);
        emptyHeader.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AppInfoUtil.dipToPx(this, 2.0f) + headerHeight));
        // The pinned weather header follows weather_book_state, which is true by default, and the
        // scroll bar is kept between the header bar and the creation panel.
        noteListView.setShowPinned(prefs.getBoolean("weather_book_state", true));
        noteListView.setPinnedHeader(weatherHeaderBar);
        noteListView.setScrollBarTopPadding(headerHeight);
        noteListView.setScrollBarBottomPadding(pannelHeight);
        noteListView.addHeaderViewAbove(emptyHeader);
        noteListView.setHeaderPullEnable(true);
        noteListView.setDataSetObserver(emptyObserver);
        noteListView.setScrollBarPanel(scrollBarPanel);
        noteListView.setAdapter(noteListAdapter);
        noteListView.setPinnedPositionChangeListener(this);
        noteListView.setOnScrollListener(this);
        noteListView.setOnPositionChangedListener(this);
        noteListView.setOnPullListener(new HomePullRefreshListener(this));
        noteListView.setOnScrollEventListener(headerBarController);
        // A restored template filter hides the pinned header, turns off pull-to-refresh and locks
        // the menu, just as filterTemplateNoteList does for a non-blank template.
        if (!StringUtils.isBlank(templateFilter)) {
            noteListView.setShowPinned(false);
            noteListView.setHeaderPullEnable(false);
            slidingMenu.setSlidingEnabled(false);
        }
        updateFilterHeader(!StringUtils.isBlank(templateFilter));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (!isFinishing()) {
            if (noteCache == null) {
                if (SplashActivity.launchHelper != null) {
                    handler.obtainMessage(MSG_REFRESH_NOTE, 6, 0).sendToTarget();
                } else {
                    handler.obtainMessage(MSG_REFRESH_NOTE, 5, 0).sendToTarget();
                }
            }
            loadWeather(false);
        }
    }

    /**
     * notifyRefreshComplete runs first, so the pull header resets even when no sync starts.
     * Logged-out users and running syncs return at once. On 2G a confirm dialog asks first. On
     * other networks manualSyncRequested is set before the sync starts, so its SYNC_STARTED shows
     * the progress bar.
     */
    final void onPullRefresh() {
        noteListView.notifyRefreshComplete();
        if (AccountUtil.isUnlogin(this) || SyncService.isSyncing()) {
            return;
        }
        if (NetworkUtil.getNetworkType(this) == NetworkUtil.NetworkType.TYPE_2G) {
            Bundle args = new Bundle();
            args.putString("msg", getString(R.string.sync_2g_warning));
            args.putString("positive", getString(R.string.dialog_button_continue));
            args.putString("negative", getString(R.string.dialog_button_cancel));
            showCustomDialog(3, args, new Object[] { new SyncConfirmListener(this)});
        } else {
            manualSyncRequested = true;
            SyncService.startSyncManually(this);
        }
    }

    final void authorizationExpired(boolean expired) {
        // Nothing in this version keeps an expired-authorization state to reset on a pull.
    }

    /**
     * A "launchProp" extra holds a photo file path. It becomes a camera image note, with the list
     * scrolled to the top and "photograph_remind" as the source. The extra is removed afterwards,
     * so handling the same intent again does not create a second note. When storage is unavailable
     * the method returns early and also skips the sync step below.
     */
    private void handleLaunchIntent(Intent intent) {
        if (intent != null) {
            slidingMenu.showContent();
            String launchProp = intent.getStringExtra("launchProp");
            if (launchProp != null) {
                if (!StorageUtils.isStorageAvailable(this)) {
                    if (StorageUtils.hasStorageType(this)) {
                        showToast(R.string.sdcard_unavailable_erroe, Toast.LENGTH_SHORT);
                    } else {
                        showToast(R.string.init_storage_erroe, Toast.LENGTH_SHORT);
                    }
                    return;
                }
                noteListView.setSelection(0);
                photoUri = Uri.fromFile(new File(launchProp));
                CreateNoteParam param = new CreateNoteParam();
                param.setType(CreateNoteParam.Type.IMAGE);
                param.setFromCamera(true);
                param.setImageUri(photoUri);
                createNote(param.getType(), param, "photograph_remind");
                intent.removeExtra("launchProp");
                StatisticManager.appendType(this,
                        "300028", "photo_notify");
            }
        }
        // The auto-sync extra is read and removed for the same reason. sync_on_first_launch
        // defaults to true, so the first launch and any auto-sync launch upload statistics and
        // schedule a sync 1000 ms later. The flag is then stored as false.
        final boolean autoSync = intent != null ? intent.getBooleanExtra(
                EXTRA_AUTO_SYNC, false) : false;
        if (intent != null) {
            intent.removeExtra(EXTRA_AUTO_SYNC);
        }
        if (prefs.getBoolean("sync_on_first_launch", true)
                || autoSync) {
            prefs.putBoolean("sync_on_first_launch", false);
            StatisticsUploader.getInstance(this).upload(false);
            scheduleSync(UPDATE_DELAY_SHORT);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Lets the adapter pause its work while the screen is not in front.
        if (noteListAdapter != null) {
            noteListAdapter.pause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        AudioPlayer.getInstance(this).release();
        removeCustomDialog();
        launchingExternal = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(KEY_CROP_IMAGE_STATE, cropImageState);
        outState.putParcelable(KEY_PHOTO_URI_STATE, photoUri);
        if (templateFilter != null) {
            outState.putString(KEY_FILTER_TEXT, templateFilter);
        }
        removeCustomDialog();
        if (launchingExternal) {
            userAction = false;
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            cropImageState = savedInstanceState.getBoolean(KEY_CROP_IMAGE_STATE);
            photoUri = savedInstanceState.getParcelable(KEY_PHOTO_URI_STATE);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        prefs.unregisterListener(preferenceListener);
        PreferenceManager.getInstance(getApplicationContext()).
        removeListener(preferenceListener);
        unregisterReceiver(connectivityReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReceiver);
        if (refreshRunnable != null) {
            handler.removeCallbacks(refreshRunnable);
        }
        if (updateRunnable != null) {
            handler.removeCallbacks(updateRunnable);
        }
        handler.removeMessages(MSG_SAVE_NOTE_DONE);
        handler.removeMessages(MSG_REFRESH_NOTE);
        if (themePopup != null && this != null && isFinishing()) {
            themePopup.dismiss();
        }
        if (noteListAdapter != null) {
            noteListAdapter.clearCache();
        }
        if (noteCache != null) {
            noteCache.clear();
        }
        if (workThread != null) {
            workThread.quit();
        }
        if (executor != null) {
            executor.shutdown();
        }
        super.onDestroy();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        stopService(new Intent("com.baidu.lifenote.action.SYNC_PHOTO", null, this,
                SyncPhotoService.class));
        prefs.remove("sync_disable_timestamp");
        if (prefs.getBoolean("sync_after_edit_done", false)) {
            prefs.putBoolean("sync_after_edit_done", false);
            SyncService.startSync(this);
        }
        if (!TimeUtil.isToday(prefs.getLong("fake_template_check_time", 0L))) {
            prefs.putLong("fake_template_check_time", System.currentTimeMillis());
            postRefresh(5);
        }
        checkLowStorage();
        if (PreferenceStore.getInstance(this).getBoolean("check_create_first_image", false)) {
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        AudioPlayer.getInstance(this).stop();
    }

    @Override
    @SuppressLint("NewApi")
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        super.startActivityForResult(intent, requestCode, options);
        AudioPlayer.getInstance(this).stop();
    }

    @Override
    public void removeCustomDialog() {
        if (userHomeView == null ||
                !userHomeView.isLoginout()) {
            super.removeCustomDialog();
        }
    }

    /**
     * Builds a draft whose content is the stored signature, adds location fields from
     * LocationHelper, and saves it through NoteCreateHelper. A null or whitespace-only signature
     * creates nothing.
     */
    public void saveSignToNote() {
        String signature = PreferenceManager.getInstance(this).getString("signature", "");
        if (signature == null || signature.trim().length() == 0) {
            return;
        }
        Draft draft = new Draft(this, null, null);
        LocationHelper locationHelper = LocationHelper.getInstance(this);
        draft.setLatitude(Double.valueOf(locationHelper.getLatitude()).doubleValue());
        draft.setLongitude(Double.valueOf(locationHelper.getLongitude()).doubleValue());
        draft.setAltitude(Double.valueOf(locationHelper.getAltitude()).doubleValue());
        draft.setSourceUrl(locationHelper.getAddress());
        draft.setSource(locationHelper.getStreet());
        draft.setCity(locationHelper.getProvince());
        draft.setPlace(locationHelper.getCity());
        draft.setSourceApplication(locationHelper.getDistrict());
        draft.setContent(signature);
        NoteCreateHelper.getInstance().saveDraft(draft, this);
    }

    /**
     * Shows the banner only when the user is logged in and bit 0 of silent_login_tip is set.
     * onBannerDismiss clears that bit. A null social type falls back to the default social type
     * string. Returns whether the banner was shown.
     */
    final boolean showSilentLoginTip() {
        boolean ok = false;
        if (AccountUtil.isLoggedIn()
                && (prefs.getIntOrDefault("silent_login_tip", 0) & 1) == 1) {
            SocialType type = AccountUtil.getSocialType();
            String displayName = AccountUtil.getDisplayName();
            floatingBanner.show(FloatingBanner.BannerType.SILENT_LOGIN,
                    String.format(getString(R.string.floating_tip_silent_login),
                            type == null ? getString(R.string.social_type_baidu) : type.getName(),
                                    displayName));
            ok = true;
        }
        return ok;
    }

    /**
     * Runs the runnable on the executor unless it is null, the executor is not yet created, or it
     * has been shut down. A rejection is logged when Config.enabled and is never thrown to the
     * caller.
     */
    void postToExecutor(final Runnable runnable) {
        try {
            if (executor != null
                    && runnable != null
                    && !executor.isShutdown()) {
                executor.execute(runnable);
            }
        } catch (RejectedExecutionException e) {
            if (Config.enabled) {
                NoteLog.warn(TAG, e.toString());
            }
        }
    }

    /**
     * Passes the guid and the active selection, so NoteShowActivity can page through the same
     * filtered set. into_from checks only the search and template filters, so a note-type filter
     * reports "homepage". The sync-disable time is recorded first.
     */
    private void openNoteShow(int pos) {
        StatisticManager.appendId(this, "300014");
        recordSyncDisableTime();
        Intent intent = new Intent();
        intent.putExtra(EXTRA_NOTE_GUID, noteCache.getGuid(pos));
        if (!StringUtils.isBlank(templateFilter)) {
            intent.putExtra("note_selection", NoteUtils.templateSelection(templateFilter));
        }
        if (searchKeywords != null && searchKeywords.length != 0) {
            intent.putExtra("note_selection_search", NoteUtils.guidInSelection(searchKeywords));
        }
        if (noteTypeFilter != null) {
            intent.putExtra("note_selection", NoteUtils.noteTypeSelection(noteTypeFilter));
        }
        intent.setClass(this, NoteShowActivity.class);
        String intoFrom;
        if (searchKeywords != null && searchKeywords.length != 0) {
            intoFrom = "searching_page";
        } else if (TextUtils.isEmpty(templateFilter)) {
            intoFrom = "homepage";
        } else {
            intoFrom = "screening_page";
        }
        intent.putExtra(EXTRA_INTO_FROM, intoFrom);
        startActivity(intent);
    }

    /**
     * Opens the editor only for a non-blank guid, and records the sync-disable time that
     * onResumeFragments later clears.
     */
    private void openNoteEdit(int pos) {
        final String noteGuid = noteCache.getGuid(pos);
        if (!StringUtils.isBlank(noteGuid)) {
            recordSyncDisableTime();
            Intent intent = new Intent();
            intent.setAction("com.baidu.lifenote.intent.action.NOTE_EDIT");
            intent.putExtra(EXTRA_NOTE_GUID, noteGuid);
            intent.setClass(this, NoteEditActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Deletion is left to NoteService. The list refreshes when the DELETE_NOTE_START broadcast
     * reaches handleSyncEvent.
     */
    void deleteNote(int pos) {
        String noteGuid = noteCache.getGuid(pos);
        if (!StringUtils.isBlank(noteGuid)) {
            Intent intent = new Intent("com.baidu.lifenote.action.DELETE_NOTE", null,
                    this, NoteService.class);
            intent.putExtra(EXTRA_NOTE_GUID, noteGuid);
            startService(intent);
        }
    }

    /**
     * The first non-null cache builds a NoteListAdapter that runs on workThread and attaches it to
     * the list and to touchDetectView. Later caches are swapped into that adapter. A null cache is
     * ignored.
     */
    void setNoteCache(NoteCache noteCache) {
        if (noteCache != null) {
            if (noteListAdapter == null && workThread != null) {
                noteListAdapter = new NoteListAdapter(this, noteCache,
                        noteListView, workThread, true);
                noteListAdapter.setListener(this);
                noteListView.setAdapter(noteListAdapter);
                touchDetectView.setAdapter(noteListAdapter);
            } else {
                noteListAdapter.swapDataSource(noteCache);
            }
        }
    }

    /**
     * Login and sync state are checked when the task is posted, not when EnableSyncTask runs the
     * given delay later.
     */
    private void scheduleSync(long delayMillis) {
        if (!AccountUtil.isUnlogin(this) && !SyncService.isSyncing()) {
            handler.postDelayed(new EnableSyncTask(this), delayMillis);
        }
    }

    /**
     * Reads contacts at once on the first run, when the stored timestamp is 0, and afterwards once
     * 30 days have passed. 30L keeps the sum in long: 2,592,000,000 ms is larger than the int
     * maximum of 2,147,483,647, so int arithmetic would overflow.
     */
    private void checkContacts() {
        final long lastTimeStamp = PreferenceStore
                .getInstance(HomeActivity.this).getLong(
                        "sync_contact_time_stamp", 0L);
        if (lastTimeStamp == 0) {
            startService(new Intent("com.baidu.lifenote.action.READ_USER_CONTACT", null,
                    this, NoteService.class));
            PreferenceStore
                    .getInstance(HomeActivity.this)
                    .putLong("sync_contact_time_stamp",
                            System.currentTimeMillis());
        } else {
            long tmp = System.currentTimeMillis();
            if (tmp >= (lastTimeStamp + 30L * 24 * 60 * 60 * 1000)) {
                startService(new Intent("com.baidu.lifenote.action.READ_USER_CONTACT", null,
                        this, NoteService.class));
                PreferenceStore.getInstance(HomeActivity.this).putLong(
                        "sync_contact_time_stamp", tmp);
            }
        }
    }

    final void fetchWebPublish() {
        new WebPublishedTask(this).start();
    }

    /**
     * Also starts a ServerConfig sync and stores whether the user asked for the check; only a
     * user-started check posts NetworkCheckTask. The updater is set up with fixed client fields
     * before each check.
     */
    void checkForUpdate(boolean isInitiative) {
        ServerConfig.getInstance(this).startSync();
        PreferenceStore.getInstance(this).putBoolean("is_update_inititive", isInitiative);
        if (clientUpdater == null) {
            clientUpdater = ClientUpdater.getInstance(getApplicationContext());
        }
        if (isInitiative) {
            handler.post(new NetworkCheckTask(this));
        }
        clientUpdater.setOsName("lifenote");
        clientUpdater.setTypeId("0");
        clientUpdater.setFrom("111");
        clientUpdater.checkUpdate(new IClientUpdaterCallback() {
            @Override
            public void onFetched(JSONObject arg0) {
                if (Config.enabled) {
                    NoteLog.warn(TAG, "result: " +
                            arg0.toString());
                }
            }

            @Override
            public void onCompleted(ClientUpdateInfo clientUpdateInfo,
                    RecommandAppInfo recommandApp, AppSearchInfo searchBox) {
                updateInfo = clientUpdateInfo;
                int patchSize = 0;
                if (clientUpdateInfo != null
                        && !TextUtils.isEmpty(clientUpdateInfo.mSize)) {
                    try {
                        patchSize = Integer.valueOf(clientUpdateInfo.mSize);
                    } catch (Exception e) {
                    }
                }
                handler.obtainMessage(MSG_UPDATE_VERSION, patchSize, 0,
                                clientUpdateInfo).sendToTarget();
            }

            @Override
            public void onError(JSONObject arg0) {
            }

            @Override
            public void onException(JSONObject arg0) {
            }

        });
    }

    @Override
    public void onCreateNote(CreateNoteParam.Type type,
            CreateNoteParam createNoteParam) {
        noteListView.setSelection(0);
        String from;
        if (TextUtils.isEmpty(templateFilter) && TextUtils.isEmpty(noteTypeFilter)) {
            from = "homepage";
        } else {
            from = "screening_page";
        }
        createNote(type, createNoteParam, from);
    }

    /**
     * When storage is unavailable, the toast depends on whether a storage type was ever set. When
     * free space is at or below 67,108,864 bytes (64 MiB), a low-storage toast shows. Otherwise
     * NoteEditActivity opens with the type sent as its ordinal, so the receiving side must read
     * CreateNoteParam.Type in the same order.
     */
    private void createNote(CreateNoteParam.Type type, CreateNoteParam createNoteParam, String from) {
        if (!StorageUtils.isStorageAvailable(this)) {
            if (StorageUtils.hasStorageType(this)) {
                showToast(R.string.sdcard_unavailable_erroe, Toast.LENGTH_SHORT);
            } else {
                showToast(R.string.init_storage_erroe, Toast.LENGTH_SHORT);
            }
        } else {
            if (StorageUtils.getStorageSize(this)
                    <= 67108864L) {
                showToast(R.string.low_storage_erroe, Toast.LENGTH_SHORT);
            } else {
                Intent intent = new Intent(this, NoteEditActivity.class);
                intent.setAction("com.baidu.lifenote.intent.action.NOTE_CREATE");
                intent.putExtra(EXTRA_CREATE_TYPE, type.ordinal());
                intent.putExtra(HomeActivity.EXTRA_INTO_FROM, from);
                if (createNoteParam != null) {
                    intent.putExtra("image_uri", createNoteParam.getImageUri());
                    final NoteType noteType = createNoteParam.getNoteType();
                    if (noteType != null) {
                        intent.putExtra(EXTRA_NOTE_TYPE, noteType);
                    }
                }
                startActivity(intent);
            }
        }
    }

    /**
     * The crop flag and a fresh photo URI are stored before dialog 1 opens, so the camera branch
     * of onActivityResult finds photoUri already set.
     */
    public void handleImagePick(boolean needCrop) {
        cropImageState = needCrop;
        photoUri = StorageUtils.newPhotoUri();
        Bundle args = new Bundle();
        args.putParcelable("photo_uri", photoUri);
        showCustomDialog(1, args, null);
    }

    /**
     * Asks a crop app for a square 162×162 image returned inline as the "data" bitmap, which
     * onActivityResult reads under REQUEST_CROP_PHOTO. When no app handles the crop action, the
     * image is decoded here instead: center-cropped to 162×162 in RGB_565, saved as the user
     * photo, and followed by a sync.
     */
    private void cropImage(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("outputX", 162);
        intent.putExtra("outputY", 162);
        intent.putExtra("return-data", true);
        launchingExternal = true;
        try {
            this.startActivityForResult(intent, REQUEST_CROP_PHOTO);
        } catch (ActivityNotFoundException e) {
            ImageUtil.Options decodeOpts = new ImageUtil.Options();
            decodeOpts.reqWidth = 162;
            decodeOpts.reqHeight = 162;
            decodeOpts.scaleType = ImageUtil.Options.ScaleType.SCALE_CENTER_CROP;
            decodeOpts.preferredConfig = Bitmap.Config.RGB_565;
            Bitmap bitmap = ImageUtil.loadUriBitmap(
                    getApplicationContext(), uri, decodeOpts);
            if (bitmap != null) {
                PreferenceManager.getInstance(getApplicationContext())
                .setUserPhoto(bitmap);
                SyncService.startSync(this);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add("menu");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        slidingMenu.toggle();
        return false;
    }

    @Override
    public void onBackPressed() {
        if (slidingMenu.isMenuShowing()) {
            userHomeView.setLogginginout(false);
            slidingMenu.showContent(true);
        } else if (!StringUtils.isBlank(templateFilter)) {
            filterTemplateNoteList(null);
        } else if (searchKeywords != null) {
            filterTemplateNoteList(null);
        } else if (!StringUtils.isBlank(noteTypeFilter)) {
            filterTemplateNoteList(null);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Config.enabled) {
            NoteLog.verbose(TAG, "resultCode:" + resultCode);
        }
        switch ((byte) requestCode) {
        case REQUEST_PICK_PHOTO:
        case REQUEST_TAKE_PHOTO: {
            if (resultCode == Activity.RESULT_OK) {
                // A pick replaces photoUri with the returned URI when one is present. A capture
                // keeps the URI from handleImagePick and broadcasts a media scan for that file.
                if ((byte) requestCode == REQUEST_PICK_PHOTO) {
                    if (data != null) {
                        if (data.getData() != null) {
                            photoUri = data.getData();
                        }
                    }
                } else {
                    Intent intent = new Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    intent.setData(photoUri);
                    sendBroadcast(intent);
                }
                // The size check runs only for picked images, and an unknown or zero size counts
                // as not oversized. An oversized image goes to HomeLargeImageTask on the executor,
                // which gets the URI before it is cleared below.
                boolean valid = ImageUtil.isValidImage(this, photoUri);
                boolean oversize = false;
                if (valid && REQUEST_PICK_PHOTO == (byte) requestCode) {
                    final ImageSize size = ImageUtil.getImageSize(this, photoUri);
                    if (size != null && size.width > 0
                            && size.height > 0) {
                        oversize = ImageUtil.isOversized(
                                size.width, size.height);
                    }
                }
                if (valid) {
                    if (oversize) {
                        postToExecutor(new HomeLargeImageTask(this, photoUri));
                    } else {
                        handleImageResult(photoUri,
                                (byte) requestCode == REQUEST_TAKE_PHOTO);
                    }
                } else {
                    showToast(R.string.pick_image_failed,
                            Toast.LENGTH_SHORT);
                }
            } else if (resultCode != Activity.RESULT_CANCELED) {
                showToast(R.string.pick_image_failed,
                        Toast.LENGTH_SHORT);
            }
            // Cleared after every pick or take result, including failures and cancels, so a later
            // result cannot reuse a stale URI.
            photoUri = null;
        }
            break;
        case REQUEST_CROP_PHOTO: {
            // A crop that returns a bitmap stores it as the user photo and breaks out early,
            // skipping the failure toast. An OK result without a bitmap still shows the toast, but
            // a cancel stays silent.
            if (resultCode == Activity.RESULT_OK && data != null) {
                Bitmap img = data.getExtras().getParcelable("data");
                if (img != null) {
                    PreferenceManager.getInstance(
                            getApplicationContext()).setUserPhoto(img);
                    SyncService.startSync(this);
                    break;
                }
            }
            if (resultCode != Activity.RESULT_CANCELED) {
                showToast(R.string.pick_image_failed,
                        Toast.LENGTH_SHORT);
            }
        }
            break;
        case REQUEST_SEARCH_NOTE: {
            // An OK search result is expected to carry extras. The keyword is counted for
            // statistics when present, and the guid list becomes the search filter.
            if (resultCode == Activity.RESULT_OK) {
                String[] retFilter = data.getExtras().getStringArray("retFilter");
                String content = data.getExtras().getString("content");
                if (content != null) {
                    StatisticManager.appendTypeContent(getApplicationContext(), "300027", null, content);
                }
                filterSearchResult(retFilter, content);
            }
        }
            break;
        default:
            break;
        }
    }

    /**
     * Runs only for logged-out users with storage, once per calendar day through
     * app_daily_launch_time. Storage counts as low when its size is at most 268,435,456 bytes (256
     * MiB) or the root directory has under 134,217,728 bytes (128 MiB) free.
     */
    private void checkLowStorage() {
        if (AccountUtil.isUnlogin(this)
                && StorageUtils.isStorageAvailable(this)) {
            PreferenceStore prefs = PreferenceStore.getInstance(this);
            if (!TimeUtil.isToday(prefs.getLong("app_daily_launch_time", 0L))) {
                prefs.putLong("app_daily_launch_time", System.currentTimeMillis());
                boolean low = StorageUtils.getStorageSize(this) <= 268435456L;
                if (!low) {
                    low = AppInfoUtil.getAvailableBytesAtPath(StorageUtils.getRootDir()) < 134217728L;
                }
                if (low) {
                    showToast(R.string.low_storage_warning, Toast.LENGTH_SHORT);
                }
            }
        }
    }

    /**
     * Removing queued refreshes first collapses a burst into one: three quick calls leave only the
     * last message queued. It also drops any queued guid-bearing refresh sent by handleSyncEvent
     * or onItemDelete.
     */
    private void postRefresh(int delay) {
        handler.removeMessages(MSG_REFRESH_NOTE);
        handler.obtainMessage(MSG_REFRESH_NOTE, delay, 0).sendToTarget();
    }

    /**
     * A blank nickname shows the app name. The avatar is replaced only when a stored photo exists,
     * otherwise the current image stays.
     */
    final void refreshUserInfo() {
        String userName = PreferenceManager.getInstance(this).
                getString("nick_name", "");
        String showSignature = PreferenceManager.getInstance(this).
                getString("signature", "");
        if (StringUtils.isBlank(userName)) {
            userName = getString(R.string.app_name);
        }
        if (StringUtils.isBlank(showSignature)) {
            showSignature = getString(R.string.default_signature);
        }
        userNameView.setText(userName);
        Bitmap bitmap = PreferenceManager.getInstance(this).getUserPhoto(this);
        if (bitmap != null) {
            avatarView.setImageBitmap(bitmap);
        }
    }

    /**
     * Starts a round only when weather is enabled and no round is running. It uses the cached
     * weather and PM2.5 JSON when both are still valid and forceRequest is false, posting each to
     * handler. Otherwise it requests fresh data, and a JSON error also leads to a request.
     */
    void loadWeather(boolean forceRequest) {
        if (prefs.getBoolean("weather_book_state", true) && !weatherLoading) {
            weatherLoading = true;
            weatherState = 0;
            try {
                if (false) {
                    throw (JSONException) null;
                }
                WeatherInfo weatherInfo = WeatherInfo.fromJson(prefs.getString("last_weather_info", null));
                TipInfo tipInfo = TipInfo.fromJson(prefs.getString("last_pm25_info", null));
                if (forceRequest || !weatherInfo.isValid()
                        || !tipInfo.isValid()) {
                    requestWeather();
                } else {
                    handler.obtainMessage(MSG_FETCH_WEATHER, weatherInfo).sendToTarget();
                    handler.obtainMessage(MSG_FETCH_WEATHER, tipInfo).sendToTarget();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                requestWeather();
            }
        }
    }

    /**
     * Without a network, the error is shown and the round ends. With one, the fields are blanked
     * and an updating icon and tip appear. A known city is fetched at once; a blank city first
     * waits for a location through WeatherLocationCallback.
     */
    private void requestWeather() {
        if (NetworkUtil.isNetworkConnected(getApplicationContext())) {
            weatherTemperature.setText(null);
            weatherInfo.setText(null);
            weatherCity.setText(null);
            weatherQualityLevel.setText(null);
            weatherQualityValue.setText(null);
            weatherIcon.setImageResource(R.drawable.anim_weather_updating);
            weatherUpdateTip.setText(getString(R.string.weather_tip_updating));
            if (weatherUpdateTip.getVisibility() != View.VISIBLE) {
                weatherUpdateTip.setVisibility(View.VISIBLE);
            }
            LocationHelper locationManager = LocationHelper.getInstance(getApplicationContext());
            String city = locationManager.getCity();
            if (StringUtils.isBlank(city)) {
                locationManager.addListener(new WeatherLocationCallback(this, locationManager));
                locationManager.requestLocation();
            } else {
                fetchWeather(city);
            }
        } else {
            showWeatherError(getString(R.string.weather_tip_error_network));
        }
    }

    /**
     * Shows the error only while weather is enabled, a round is running and neither result has
     * arrived. If weather came in but PM2.5 failed, the weather stays on screen. Either way the
     * round ends here.
     */
    void showWeatherError(String error) {
        if (prefs.getBoolean("weather_book_state", true) &&
                weatherLoading &&
                    (weatherState & (WEATHER_STATE_WEATHER | WEATHER_STATE_PM25)) == 0) {
            final String theme = prefs.getString("theme", "red");
            WeatherIconManager weatherIconManager = WeatherIconManager
                    .getInstance(getApplicationContext());
            weatherIcon.setImageBitmap(weatherIconManager.getIconBitmap(
                    "default", true, theme));
            weatherTemperature.setText(null);
            weatherInfo.setText(null);
            weatherCity.setText(null);
            weatherQualityLevel.setText(null);
            weatherQualityValue.setText(null);
            weatherUpdateTip.setText(error);
            if (weatherUpdateTip.getVisibility() != View.VISIBLE) {
                weatherUpdateTip.setVisibility(View.VISIBLE);
            }
        }
        weatherLoading = false;
    }

    /**
     * Hides the updating tip, then fills and caches each non-null part as JSON in prefs for the
     * next loadWeather. weatherLoading ends only once both state bits are set, so the first of the
     * two results leaves the round open.
     */
    void updateWeatherViews(WeatherInfo weather, TipInfo tipInfo) {
        if (prefs.getBoolean("weather_book_state", true) && weatherLoading) {
            try {
                if (false) {
                    throw (JSONException) null;
                }
                if (weatherUpdateTip.getVisibility() == View.VISIBLE) {
                    weatherUpdateTip.setText("");
                    weatherUpdateTip.setVisibility(View.GONE);
                }
                if (weather != null) {
                    final String theme = prefs.getString("theme", "red");
                    WeatherIconManager weatherIconManager = WeatherIconManager
                            .getInstance(getApplicationContext());
                    weatherCity.setText(weather.getCity());
                    weatherInfo.setText(weather.getInfo());
                    weatherIcon.setImageBitmap(weatherIconManager.getIconBitmap(
                            weather.getInfo(), true, theme));
                    weatherTemperature.setText(weather.getTemp());
                    prefs.putString("last_weather_info", weather.toJson());
                }
                if (tipInfo != null) {
                    weatherQualityLevel.setText(tipInfo.getLevel());
                    weatherQualityValue.setText(String.format(
                            getString(R.string.home_air_quality),
                            tipInfo.getValue()));
                    prefs.putString("last_pm25_info", tipInfo.toJson());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if ((weatherState & (WEATHER_STATE_WEATHER | WEATHER_STATE_PM25)) == (WEATHER_STATE_WEATHER | WEATHER_STATE_PM25)) {
            weatherLoading = false;
        }
    }

    @Override
    public void onItemView(int position) {
        if (userAction) {
            if (!StorageUtils.isStorageAvailable(this)) {
                if (StorageUtils.hasStorageType(this)) {
                    showToast(R.string.sdcard_unavailable_erroe, Toast.LENGTH_SHORT);
                } else {
                    showToast(R.string.init_storage_erroe, Toast.LENGTH_SHORT);
                }
            } else {
                final Note note = noteCache.getNote(position);
                // Flags equal to the int minimum mark a placeholder card; tapping it starts a
                // note of that template instead of opening it. An unknown template creates nothing
                // but is still counted.
                if (note != null && NoteUtils.isMinIntValue(note.getFlags())) {
                    String flag = note.getTemplateName();
                    if ("love".equals(flag)) {
                        createNote(CreateNoteParam.Type.LOVE, null, "fake_card");
                    } else if ("slim".equals(flag)) {
                        createNote(CreateNoteParam.Type.SLIM, null, "fake_card");
                    } else if ("durex".equals(flag)) {
                        createNote(CreateNoteParam.Type.DUREX, null, "fake_card");
                    }
                    StatisticManager.appendType(this,
                            "300021", flag);
                } else {
                    openNoteShow(position);
                }
            }
        }
    }


    @Override
    public void onItemShare(int position) {
        if (userAction) {
            if (!StorageUtils.isStorageAvailable(this)) {
                if (StorageUtils.hasStorageType(this)) {
                    showToast(R.string.sdcard_unavailable_erroe, Toast.LENGTH_SHORT);
                } else {
                    showToast(R.string.init_storage_erroe, Toast.LENGTH_SHORT);
                }
            } else {
                autoLockSeconds = 60L;
                postToExecutor(new ShareNoteTask(this, position));
                String type = null;
                final Note note = noteCache.getNote(position);
                if (note != null) {
                    type = note.getTemplateName();
                }
                if (type == null) {
                    if (note != null
                            && note.getCustomTemplate() != null) {
                        type = "custom";
                    } else {
                        type = "normal";
                    }
                }
                StatisticManager.appendType(this,
                        "300020", type);
            }
        }
    }


    @Override
    public void onItemExpanded(int position) {
        StatisticManager.appendId(this, "300005");
    }

    @Override
    public void onItemEdit(int position) {
        if (userAction) {
            if (!StorageUtils.isStorageAvailable(this)) {
                if (StorageUtils.hasStorageType(this)) {
                    showToast(R.string.sdcard_unavailable_erroe, Toast.LENGTH_SHORT);
                } else {
                    showToast(R.string.init_storage_erroe, Toast.LENGTH_SHORT);
                }
            } else {
                openNoteEdit(position);
            }
        }
    }


    @Override
    public void onItemDelete(int position) {
        if (userAction) {
            Note note = noteCache.getNote(position);
            if (note != null && NoteUtils.isMinIntValue(note.getFlags())) {
                TemplateManager.getInstance(this).clearFakeNote();
                handler.obtainMessage(MSG_REFRESH_NOTE, 3,
                        0, note.getGuid()).sendToTarget();
            } else {
                if (!StorageUtils.isStorageAvailable(this)) {
                    if (StorageUtils.hasStorageType(this)) {
                        showToast(R.string.sdcard_unavailable_erroe, Toast.LENGTH_SHORT);
                    } else {
                        showToast(R.string.init_storage_erroe, Toast.LENGTH_SHORT);
                    }
                } else {
                    Bundle args = new Bundle();
                    args.putString("msg", getString(R.string.dialog_msg_delete_note));
                    args.putString("positive", getString(R.string.dialog_button_confirm));
                    args.putString("negative", getString(R.string.dialog_button_cancel));
                    showCustomDialog(3, args, new Object[] {
                            new DeleteNoteListener(this, position)});
                }
            }
        }
    }

    @Override
    public void onItemCollapsed(int position) {
    }

    @Override
    protected boolean handleSyncEvent(Context context, Intent intent) {
        final String action = intent.getAction();
        boolean handled = false;
        if ("com.baidu.lifenote.action.SAVE_NOTE_DONE".equals(action) ||
                "com.baidu.lifenote.action.DELETE_NOTE_START".equals(action)) {
            handler.removeMessages(MSG_SAVE_NOTE_DONE);
            final String guid = intent.getStringExtra(EXTRA_NOTE_GUID);
            if ("com.baidu.lifenote.action.SAVE_NOTE_DONE".equals(action)) {
                // save_result defaults to true, so a broadcast without it counts as success. A
                // CREATE refreshes with arg1 1 and runs onSaveDone, an EDIT refreshes with arg1 2,
                // and other save types do nothing. A failed save toasts unless it was silent.
                boolean saved = intent.getBooleanExtra(
                        "save_result", true);
                boolean silent = intent.getBooleanExtra(
                        "save_silent", false);
                if (saved) {
                    final NoteService.SaveType type = (NoteService.SaveType) intent
                            .getSerializableExtra("save_type");
                    if (NoteService.SaveType.CREATE == type) {
                        handler.obtainMessage(MSG_REFRESH_NOTE,
                                1, 0, guid).sendToTarget();
                        onSaveDone(true);
                    } else if (NoteService.SaveType.EDIT == type) {
                        handler.obtainMessage(MSG_REFRESH_NOTE,
                                2, 0, guid).sendToTarget();
                    }
                } else {
                    if (!silent) {
                        showToast(R.string.note_save_failed, Toast.LENGTH_SHORT);
                    }
                }
            } else if ("com.baidu.lifenote.action.DELETE_NOTE_START".equals(action)) {
                handler.obtainMessage(MSG_REFRESH_NOTE,
                        3, 0, guid).sendToTarget();
            }
            // Returns true only for save and delete broadcasts. The other actions are still
            // processed but reported as not handled.
            handled = true;
        } else if ("com.baidu.lifenote.action.SYNC_DONE".equals(action)) {
            // A changed database refreshes the list. Result toasts appear only in the foreground,
            // after user action, and for sync type 1 or a pull-started sync. Result 11 also opens
            // LoginActivity with login_from 7.
            final int result = intent.getIntExtra("sync_result", 0);
            final int syncType = intent.getIntExtra("sync_type", 0);
            if (intent.getBooleanExtra(
                    "sync_database_updated", false)) {
                postRefresh(5);
            }
            if (appInForeground && userAction) {
                if (syncType == 1
                        || manualSyncRequested) {
                    if (result == 0) {
                        showToast(R.string.sync_successed_info, Toast.LENGTH_SHORT);
                    } else if (result == 5) {
                        showToast(R.string.sync_network_unavailable,
                                Toast.LENGTH_SHORT);
                    } else if (result == 1 ||
                            result == 10) {
                        showToast(R.string.sync_failed_info, Toast.LENGTH_SHORT);
                    } else if (result == 8) {
                        if (!StorageUtils.isStorageAvailable(this)) {
                            if (StorageUtils.hasStorageType(this)) {
                                showToast(R.string.sdcard_unavailable_erroe,
                                        Toast.LENGTH_SHORT);
                            } else {
                                showToast(R.string.init_storage_erroe,
                                        Toast.LENGTH_SHORT);
                            }
                        }
                    } else if (result == 11) {
                        Intent loginIntent = new Intent(this, LoginActivity.class);
                        loginIntent.putExtra("login_from", (byte) 7);
                        startActivity(loginIntent);
                        showToast(R.string.sync_bduss_invalid_warning, Toast.LENGTH_SHORT);
                    }
                }
            }
            // Runs for every SYNC_DONE, toast or not, so the pull flag and the progress bar never
            // outlive the sync.
            manualSyncRequested = false;
            stopSyncAnimation();
            userHomeView.setUpdateState(false);
        } else if ("com.baidu.lifenote.action.SYNC_STARTED".equals(action)) {
            // The progress bar runs only for logged-in users and for sync type 1 or a pull-started
            // sync. Other syncs run without it.
            if (!AccountUtil.isUnlogin(this)) {
                final int nType = intent.getIntExtra(
                        "sync_type", 0);
                if (nType == 1
                        || manualSyncRequested) {
                    startSyncAnimation();
                    userHomeView.setUpdateState(true);
                }
            }
        } else if ("com.baidu.lifenote.action.REFRESH_NOTE".equals(action)) {
            postRefresh(5);
        } else if ("com.baidu.lifenote.action.SYNC_PLUGIN_DATA_DONE".equals(action)) {
            // Clears app_show_login_dialog, refreshes the list, and offers the login banner to
            // logged-out users.
            prefs.putBoolean("app_show_login_dialog", false);
            postRefresh(5);
            if (AccountUtil.isUnlogin(this)) {
                floatingBanner.show(FloatingBanner.BannerType.USER_LOGIN,
                        getString(R.string.floating_tip_login));
            }
        }
        return handled;
    }

    /**
     * Two bars move across the header bar, each 2000 ms, linear and repeating forever. The first
     * slides from one parent width left into place, the second from its place to one width right,
     * so together they give an endless sweep. stopSyncAnimation hides them and clears both
     * animations to end the repeats.
     */
    private void startSyncAnimation() {
        syncProgressView.setVisibility(View.VISIBLE);
        View sp1 = syncProgressView.findViewById(R.id.home_header_sync_progress1);
        TranslateAnimation an1 = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        an1.setDuration(2000);
        an1.setRepeatCount(-1);
        an1.setRepeatMode(Animation.RESTART);
        an1.setInterpolator(new LinearInterpolator());
        sp1.startAnimation(an1);
        View sp2 = syncProgressView.findViewById(R.id.home_header_sync_progress2);
        TranslateAnimation an2 = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        an2.setRepeatCount(-1);
        an2.setRepeatMode(Animation.RESTART);
        an2.setDuration(2000);
        an2.setInterpolator(new LinearInterpolator());
        sp2.startAnimation(an2);
    }

    private void stopSyncAnimation() {
        syncProgressView.setVisibility(View.GONE);
        View sp1 = syncProgressView.findViewById(R.id.home_header_sync_progress1);
        View sp2 = syncProgressView.findViewById(R.id.home_header_sync_progress2);
        sp1.clearAnimation();
        sp2.clearAnimation();
    }

    private void animateScreenshot() {
        // The main view slides in from the left over 300 ms. The screenshot, taken just as that
        // animation starts, slides out to the right on top. CaptureAnimationListener receives the
        // end of that slide-out. It is used only when a filter is cleared.
        if (screenShotView != null &&
                mainView != null) {
            TranslateAnimation out = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f,
                    Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
            out.setDuration(300);
            out.setFillAfter(true);
            mainView.startAnimation(out);
            Bitmap bitmap = ImageUtil.captureView(mainView, Bitmap.Config.RGB_565);
            screenShotView.setImageBitmap(bitmap);
            TranslateAnimation in = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
                    Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
            in.setDuration(300);
            in.setFillAfter(true);
            in.setAnimationListener(new CaptureAnimationListener(this));
            screenShotView.setVisibility(View.VISIBLE);
            screenShotView.startAnimation(in);
        }
    }

    @Override
    protected void handleSDCardEvent(Context context, Intent intent) {
        if (Config.enabled) {
            NoteLog.debug(TAG, intent.getAction());
        }
        // A removal event only warns when storage is really gone. Any other event sets a user
        // directory if no storage type exists yet, using user_id or "unlogin", then refreshes the
        // list.
        if (isSDCardRemoved(intent.getAction())) {
            if (!StorageUtils.isStorageAvailable(this)) {
                showToast(R.string.sdcard_unavailable_erroe,
                        Toast.LENGTH_SHORT);
            }
        } else {
            if (!StorageUtils.hasStorageType(this)) {
                String userId = PreferenceStore.getInstance(this)
                        .getString("user_id", "unlogin");
                StorageUtils.setUserDirectory(this, userId);
            }
            postRefresh(5);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.home_header_bar:
            // Jumping to position 0 before the smooth scroll makes the list reach the top at once,
            // even from far down.
            noteListView.setSelection(0);
            noteListView.smoothScrollToPosition(0);
            break;
        case R.id.home_header_left_btn:
        case R.id.home_header_back_btn:
        case R.id.home_header_avatar_btn: {
            // These checks test for null, not blank, so an empty-string filter counts as set here.
            // With no filter the button toggles the menu.
            if (templateFilter != null) {
                filterTemplateNoteList(null);
            } else if (searchKeywords != null){
                filterTemplateNoteList(null);
            } else if (noteTypeFilter != null) {
                filterTemplateNoteList(null);
            } else {
                slidingMenu.toggle();
            }
        }
            break;
        case R.id.home_header_right_btn:
            // Opens themePopup under the right button.
            showSearchPopup();
            break;
        case R.id.home_header_replay_btn: {
            Intent intent = new Intent(this, PicBroadcastActivity.class);
            // The filter passed on follows the order search, then note type, then template. With
            // none set, templateSelection receives null.
            if (searchKeywords != null) {
                intent.putExtra("filter_extra", NoteUtils.guidInSelection(searchKeywords));
                intent.putExtra("is_search_filter", true);
            } else if (noteTypeFilter != null) {
                intent.putExtra("filter_extra", NoteUtils.noteTypeSelection(noteTypeFilter));
            } else {
                intent.putExtra("filter_extra", NoteUtils.templateSelection(templateFilter));
            }
            startActivity(intent);
        }
            break;
        case R.id.home_header_search_btn: {
            startActivityForResult(new Intent(this, SearchActivity.class),
                    REQUEST_SEARCH_NOTE);
            StatisticManager.appendId(getApplicationContext(), "300026");
        }
            break;
        // The theme buttons arrive here because onCreate made this activity the theme click
        // listener of themePopup.
        case R.id.btn_theme_red: {
            StatisticManager.appendTypeContent(this, "300003", null, "red");
            switchToTheme("red");
        }
            break;
        case R.id.btn_theme_blue: {
            StatisticManager.appendTypeContent(this, "300003", null, "blue");
            switchToTheme("blue");
        }
            break;
        case R.id.btn_theme_white: {
            StatisticManager.appendTypeContent(this, "300003", null, "white");
            switchToTheme("white");
        }
            break;
        default:
            break;
        }
    }

    /**
     * Sets the search filter and clears the other two. It hides the pinned header, turns off pull,
     * and shows the keyword as the title. The refresh uses arg1 7, and the menu is closed and
     * locked.
     */
    private void filterSearchResult(String[] searchKeywords, String keyword) {
        this.searchKeywords = searchKeywords;
        searchInput = keyword;
        templateFilter = null;
        noteTypeFilter = null;
        if (noteCache != null) {
            noteCache.setFilter(NoteUtils.guidInSelection(searchKeywords));
        }
        noteListView.setShowPinned(false);
        noteListView.setHeaderPullEnable(false);

        titleView.setVisibility(View.VISIBLE);
        titleView.setText(keyword);
        showTemplateHeader();
        Calendar calendar = Calendar.getInstance();
        scrollBarCreateDate.setVisibility(View.GONE);
        scrollBarCreateTime.setText(timeFormat.format(calendar.getTime()));
        scrollBarCreateTime.setVisibility(View.VISIBLE);
        postRefresh(7);
        slidingMenu.showContent();
        slidingMenu.setSlidingEnabled(false);
    }

    /**
     * A null or blank template clears all three filters and returns to the home list with the
     * screenshot slide. A non-blank one hides the pinned header, turns off pull and locks the
     * menu. The scroll bar shows the current time until the list reports a position.
     */
    public void filterTemplateNoteList(String template) {
        templateFilter = template;
        searchKeywords = null;
        noteTypeFilter = null;
        if (noteCache != null) {
            noteCache.setFilter(NoteUtils.templateSelection(template));
        }
        if (StringUtils.isBlank(template)) {
            animateScreenshot();
            noteListView.setShowPinned(true);
            noteListView.setHeaderPullEnable(true);
        } else {
            noteListView.setShowPinned(false);
            noteListView.setHeaderPullEnable(false);
        }
        updateFilterHeader(!StringUtils.isBlank(template));
        Calendar calendar = Calendar.getInstance();
        scrollBarCreateDate.setVisibility(View.GONE);
        scrollBarCreateTime.setText(timeFormat.format(calendar.getTime()));
        scrollBarCreateTime.setVisibility(View.VISIBLE);
        postRefresh(5);
        if (!StringUtils.isBlank(template)) {
            slidingMenu.showContent();
            slidingMenu.setSlidingEnabled(false);
        }
    }

    /**
     * Sets the note-type filter and clears the other two. It shows the type's name in the header
     * and uses arg1 8 for the refresh. The menu is closed and locked in every case.
     */
    public void filterNoteTypeNotelist(String noteType, NoteType note) {
        templateFilter = null;
        searchKeywords = null;
        noteTypeFilter = noteType;
        if (noteCache != null) {
            noteCache.setFilter(NoteUtils.noteTypeSelection(noteType));
        }
        if (StringUtils.isBlank(noteType)) {
            animateScreenshot();
            noteListView.setShowPinned(true);
            noteListView.setHeaderPullEnable(true);
        } else {
            noteListView.setShowPinned(false);
            noteListView.setHeaderPullEnable(false);
        }
        showNoteTypeHeader(note);
        Calendar calendar = Calendar.getInstance();
        scrollBarCreateDate.setVisibility(View.GONE);
        scrollBarCreateTime.setText(timeFormat.format(calendar.getTime()));
        scrollBarCreateTime.setVisibility(View.VISIBLE);
        postRefresh(8);
        slidingMenu.showContent();
        slidingMenu.setSlidingEnabled(false);
    }

    /**
     * Filter header for search results. It leaves searchButton visibility unchanged and puts the
     * creation bar in mode 4.
     */
    private void showTemplateHeader() {
        backButton.setVisibility(View.VISIBLE);
        leftButton.setVisibility(View.GONE);
        rightButton.setVisibility(View.GONE);
        userNameView.setVisibility(View.GONE);
        avatarView.setVisibility(View.GONE);
        headerBarController.setLocked(true);
        if (createNoteBar != null) {
            createNoteBar.setMode((byte) 4);
        }
    }

    /**
     * Filter header for a note type. It hides the search button, titles the header with the type's
     * name, and gives the creation bar mode 5 with a CreateNoteParam that carries the type.
     */
    private void showNoteTypeHeader(NoteType note) {
        backButton.setVisibility(View.VISIBLE);
        leftButton.setVisibility(View.GONE);
        rightButton.setVisibility(View.GONE);
        userNameView.setVisibility(View.GONE);
        avatarView.setVisibility(View.GONE);
        headerBarController.setLocked(true);
        searchButton.setVisibility(View.INVISIBLE);
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(note.getName());
        if (createNoteBar != null) {
            CreateNoteParam param = new CreateNoteParam();
            param.setNoteType(note);
            createNoteBar.setMode((byte) 5, param);
        }
    }

    /**
     * "love", "slim" and "durex" lock the header, hide the search button, set their own title, and
     * give the creation bar modes 1, 2 and 3. Any other value, including null, restores the home
     * header with mode 0. mode starts at 1, the love value.
     */
    private void updateFilterHeader(boolean show) {
        byte mode = 1;
        if ("love".equals(templateFilter)) {
            backButton.setVisibility(View.VISIBLE);
            leftButton.setVisibility(View.GONE);
            rightButton.setVisibility(View.GONE);
            userNameView.setVisibility(View.GONE);
            avatarView.setVisibility(View.GONE);
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(getResources().getString(R.string.love_templet_button_tile));
            headerBarController.setLocked(true);
            searchButton.setVisibility(View.INVISIBLE);
        } else if ("slim".equals(templateFilter)) {
            backButton.setVisibility(View.VISIBLE);
            leftButton.setVisibility(View.GONE);
            rightButton.setVisibility(View.GONE);
            userNameView.setVisibility(View.GONE);
            avatarView.setVisibility(View.GONE);
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(getResources().getString(R.string.slim_templet_button_tile));
            headerBarController.setLocked(true);
            searchButton.setVisibility(View.INVISIBLE);
            mode = 2;
        } else if ("durex".equals(templateFilter)) {
            backButton.setVisibility(View.VISIBLE);
            leftButton.setVisibility(View.GONE);
            rightButton.setVisibility(View.GONE);
            userNameView.setVisibility(View.GONE);
            avatarView.setVisibility(View.GONE);
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(getResources().getString(R.string.durex_templet_button_tile));
            headerBarController.setLocked(true);
            searchButton.setVisibility(View.INVISIBLE);
            mode = 3;
        } else {
            backButton.setVisibility(View.GONE);
            leftButton.setVisibility(View.VISIBLE);
            rightButton.setVisibility(View.VISIBLE);
            userNameView.setVisibility(View.VISIBLE);
            avatarView.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.GONE);
            headerBarController.setLocked(false);
            searchButton.setVisibility(View.VISIBLE);
            mode = 0;
        }
        if (createNoteBar != null) {
            createNoteBar.setMode(mode);
        }
    }

    private void showSearchPopup() {
        // update applies the focus and outside-touch settings to the popup that is already
        // showing.
        themePopup.showAsDropDown(
                rightButton,
                0,
                getResources().getDimensionPixelSize(R.dimen.popup_menu_top_offset));
        themePopup.setFocusable(true);
        themePopup.setOutsideTouchable(true);
        themePopup.update();
    }

    /**
     * Starts two lookups for the same city, one for weather and one for PM2.5. toUI recognizes
     * their results by these same names in the first field.
     */
    void fetchWeather(String city) {
        new AladdinHandler(this, "weather_wise", city).start();
        new AladdinHandler(this, "wise-pm2.5", city).start();
    }

    /**
     * Shortens temperature text and appends a degree sign and a space. The first pattern takes a
     * signed one- or two-digit number after Han characters and an optional colon, so "...:-5"
     * gives "-5° ". The second takes a range joined by a fullwidth tilde, so "3～10" gives "3-10°
     * ". Text matching neither comes back unchanged.
     */
    private String formatTemperature(String temp) {
        final String flag = "\u00b0 ";
        if (tempPatterns == null) {
            tempPatterns = new Pattern[2];
            tempPatterns[0] = Pattern.compile("^[\u4e00-\u9fa5]+:{0,1}(-{0,1}[0-9]{1,2})");
            tempPatterns[1] = Pattern.compile("(-{0,1}[0-9]{1,2})\uff5e(-{0,1}[0-9]{1,2})");
        }
        Matcher matcher = tempPatterns[0].matcher(temp);
        if (matcher.find()) {
            temp = matcher.group(1) + flag;
        } else {
            matcher = tempPatterns[1].matcher(temp);
            if (matcher.find()) {
                temp = matcher.group(1) + "-" + matcher.group(2) + flag;
            }
        }
        return temp;
    }

    @Override
    public void toUI(int per, String[] returnStr) {
        if (Config.enabled) {
            String rtnLog = null;
            if (returnStr != null) {
                StringBuilder builder = new StringBuilder();
                for (String str : returnStr) {
                    builder.append(" [ ").append(str).append(" ] ");
                }
                rtnLog = builder.toString();
            }
            NoteLog.debug(TAG, "toUI which= " + per + " | result= " + rtnLog);
        }
        if (!isFinishing()) {
            switch (per) {
            case 1: {
                if (returnStr != null) {
                    if ("weather_wise".equals(returnStr[0])) {
                        // Weather uses fields 1 to 3, with the middle one run through
                        // formatTemperature. PM2.5 results, under either name, use fields 2 to 4.
                        WeatherInfo info = new WeatherInfo(System
                                .currentTimeMillis(), returnStr[1],
                                formatTemperature(returnStr[2]), returnStr[3]);
                        handler.obtainMessage(MSG_FETCH_WEATHER, info).sendToTarget();
                    } else if ("pm2.5".equals(returnStr[0])
                            || "wise-pm2.5".equals(returnStr[0])) {
                        TipInfo info = new TipInfo(System.currentTimeMillis(),
                                returnStr[2], returnStr[3], returnStr[4]);
                        handler.obtainMessage(MSG_FETCH_WEATHER, info).sendToTarget();
                    }
                } else {
                    handler.sendEmptyMessage(MSG_FETCH_WEATHER);
                }
            }
                break;
            case 79:
                if (returnStr != null) {
                    prefs.putString("web_publish_title", returnStr[0]);
                    prefs.putString("web_publish_content", returnStr[1]);
                    prefs.putString("web_publish_url", returnStr[2]);
                    prefs.putInt("web_publish_content_show_count", 0);
                    prefs.setFlagBit("setting_news", 0);
                    handler.obtainMessage(MSG_FLOATING_BANNER, FloatingBanner.BannerType.WEB_PUBLISH.ordinal(),
                            0, returnStr[0]).sendToTarget();
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * The user header is refreshed and the menu told the new state before LOGIN or LOGOUT is
     * handled.
     */
    void handleLoginBroadcast(Intent intent) {
        AccountUtil.LoginState state = (AccountUtil.LoginState)
                intent.getSerializableExtra("login_state");
        AccountUtil.LoginMode mode = (AccountUtil.LoginMode)
                intent.getSerializableExtra("login_mode");
        byte from = intent.getByteExtra("login_from", (byte) 0);
        refreshUserInfo();
        userHomeView.notifyLoginStateChanged(state == AccountUtil.LoginState.LOGIN);
        switch (state) {
        case LOGIN:
            onLoginSucceeded(mode, from);
            break;
        case LOGOUT:
            onLogoutSucceeded(mode, from);
            break;
        default:
            break;
        }
    }

    /**
     * Clears only the template filter before restoring the home header and refreshing, then
     * schedules a sync 1000 ms later. A login started from source 1 opens pattern creation. A
     * silent login from source 3 or 6 opens the menu. Each mode dismisses its own banner.
     */
    private void onLoginSucceeded(AccountUtil.LoginMode mode, byte from) {
        templateFilter = null;
        updateFilterHeader(false);
        postRefresh(5);
        manualSyncRequested = false;
        scheduleSync(UPDATE_DELAY_SHORT);
        switch (mode) {
        case USER_LOGIN:
            switch (from) {
            case 1: {
                    Intent patternIntent= new Intent(this, PatternLockActivity.class);
                    patternIntent.setAction("com.baidu.lifenote.action.PATTERN_CREATE");
                    startActivityForResult(patternIntent, 6);
            }
                break;
            default:
                break;
            }
            showToast(getString(R.string.sapi_login_success), Toast.LENGTH_SHORT);
            slidingMenu.showContent();
            floatingBanner.dismiss(FloatingBanner.BannerType.USER_LOGIN);
            break;
        case SILENT_LOGIN:
            switch (from) {
            case 1: {
                    Intent passwordIntent= new Intent(this, PatternLockActivity.class);
                    passwordIntent.setAction("com.baidu.lifenote.action.PATTERN_CREATE");
                    startActivityForResult(passwordIntent, 6);
            }
                break;
            case 3:
            case 6:
                slidingMenu.showMenu(true);
                break;
            default:
                break;
            }
            SocialType type = AccountUtil.getSocialType();
            showToast(String.format(getString(R.string.toast_silent_login_success),
                    type == null ? getString(R.string.social_type_baidu) : type.getName()),
                    Toast.LENGTH_SHORT);
            floatingBanner.dismiss(FloatingBanner.BannerType.SILENT_LOGIN);
            break;
        default:
            break;
        }
    }

    /**
     * Restores the unfiltered header, the pinned header, pull and the sliding menu, then
     * refreshes. A silent-login logout opens LoginActivity unless the source is 5, the value
     * onBannerClick passes to trySilentLogin.
     */
    private void onLogoutSucceeded(AccountUtil.LoginMode mode,
            byte from) {
        templateFilter = null;
        noteListView.setShowPinned(true);
        noteListView.setHeaderPullEnable(true);
        updateFilterHeader(false);
        slidingMenu.showContent();
        postRefresh(5);
        slidingMenu.setSlidingEnabled(true);
        switch (mode) {
        case SILENT_LOGIN:
            if (from != 5) {
                Intent intent = new Intent(this, LoginActivity.class);
                intent.putExtra("login_from", from);
                startActivity(intent);
            }
            floatingBanner.dismiss(FloatingBanner.BannerType.SILENT_LOGIN);
            break;
        default:
            break;
        }
    }

    /**
     * Stores the time a note was opened for show or edit. onResumeFragments removes the key on the
     * next resume.
     */
    private void recordSyncDisableTime() {
        PreferenceStore prefs = PreferenceStore.getInstance(this);
        prefs.putLong("sync_disable_timestamp", System
                .currentTimeMillis());
    }

    /**
     * Cropping wins when cropImageState is set. Otherwise the image goes through onCreateNote,
     * which scrolls to the top and picks the source tag.
     */
    void handleImageResult(Uri photoUri, boolean isCamera) {
        if (cropImageState) {
            cropImage(photoUri);
        } else {
            final CreateNoteParam param = new CreateNoteParam();
            param.setType(CreateNoteParam.Type.IMAGE);
            param.setFromCamera(isCamera);
            param.setImageUri(photoUri);
            onCreateNote(param.getType(), param);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int state) {
        if (noteListAdapter != null) {
            noteListAdapter.setLoadMode(state);
            if (state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                noteListAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
    }

    @Override
    public void onPositionChanged(ExtendedListView listView, int position, View scrollBarPanel) {
        // The list position is turned into a cache index by subtracting header views: with 2
        // headers, position 2 is note 0. Out-of-range positions show the current time with no
        // date. A note from today shows only its time, older notes also show their date.
        position -= listView.getHeaderViewsCount();
        Calendar calendar = Calendar.getInstance();
        if (noteCache == null || position < 0 || position >= noteCache.size()) {
            scrollBarCreateDate.setVisibility(View.GONE);
            scrollBarCreateTime.setText(timeFormat.format(calendar.getTime()));
        } else {
            final Note note = noteCache.getNote(position);
            if (note != null) {
                long createDate = note.getCreateTime();
                calendar.setTimeInMillis(createDate);
                if (!TimeUtil.isToday(createDate)) {
                    scrollBarCreateDate.setText(dateFormat.format(calendar.getTime()));
                    scrollBarCreateDate.setVisibility(View.VISIBLE);
                } else {
                    scrollBarCreateDate.setVisibility(View.GONE);
                }
                scrollBarCreateTime.setText(timeFormat.format(calendar.getTime()));
            }
        }
    }

    @Override
    public void OnPinnedPositionChange(float percentage) {
        if (emptyView != null && emptyView.getVisibility() == View.VISIBLE) {
            int alpha = (int) (255 * (1 - percentage));
            if (emptyImageView != null && emptyImageView.getVisibility() == View.VISIBLE) {
                emptyImageView.setAlpha(alpha);
            }
            if (emptyTextView != null && emptyTextView.getVisibility() == View.VISIBLE) {
                int color = emptyTextView.getTextColors().getDefaultColor();
                int myColor = Color.argb(alpha, Color.red(color), Color.green(color),
                        Color.blue(color));
                emptyTextView.setTextColor(myColor);
            }
        }
    }

    /**
     * Field initializers like this run when the activity is constructed, before onCreate, so
     * initViews can hand the observer to the list. The receivers and handler below are ready in
     * the same way.
     */
    private DataSetObserver emptyObserver = new HomeEmptyObserver(this);

    /**
     * runOnUiThread lets this be called from any thread, while ReverseTransitionTask always
     * touches the views on the UI thread.
     */
    public void onSaveStart(boolean silent) {
        runOnUiThread(new ReverseTransitionTask(this));
    }

    public void onSaveDone(boolean silent) {
        // The update dialog follows the same 3-times, once-a-day limit, but under separate keys.
        // It is shown only on 2G/3G, only when the APK is not downloaded yet, and only if
        // pendingUpdate is set.
        if (PreferenceStore.getInstance(this).getIntOrDefault(
                "update_shown_dialog_times", 0) < 3) {

            long timeStamp = PreferenceStore.getInstance(this).getLong(
                    "update_time_dialog_stamp", 0L);
            if ((System.currentTimeMillis() - timeStamp) >= 24 * 60 * 60 * 1000) {
                if (NetworkUtil.getNetworkType(this) == NetworkUtil.NetworkType.TYPE_2G
                        || NetworkUtil.getNetworkType(this) == NetworkUtil.NetworkType.TYPE_3G) {
                    // prepareApkPath runs first and sets apkPath, which the exists check needs. If
                    // it returns false, the && stops before a File is built.
                    if (prepareApkPath() && !new File(apkPath).exists()) {
                        if (pendingUpdate) {
                            showUpdateDialog();
                        }
                    }
                }
            }
        }
    }

    private BroadcastReceiver loginReceiver = new HomeLoginStateReceiver(this);
    private BroadcastReceiver connectivityReceiver = new ConnectivityReceiver(this);

    @SuppressLint("HandlerLeak")
    Handler handler = new HomeHandler(this);

    @Override
    public void onBannerClick(FloatingBanner.BannerType type) {
        switch (type) {
        case USER_LOGIN: {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("login_from", (byte) 4);
            startActivity(intent);
            break;
        }
        case SILENT_LOGIN: {
            AccountUtil.trySilentLogin(this, (byte) 5);
            break;
        }
        case WEB_PUBLISH: {
            prefs.clearFlagBit("setting_news", 0);
            Intent intent = new Intent(this, BrowserActivity.class);
            intent.putExtra("extra_url_type", 0);
            intent.putExtra("extra_title", getString(R.string.web_publish_title));
            intent.putExtra("extra_url", prefs.getString("web_publish_url", null));
            startActivity(intent);
            break;
        }
        default:
            break;
        }
    }

    @Override
    public void onBannerDismiss(FloatingBanner.BannerType type, boolean byUser) {
        switch (type) {
        case SILENT_LOGIN: {
            int bits = prefs.getIntOrDefault("silent_login_tip", 0);
            bits &= ~1;
            prefs.putInt("silent_login_tip", bits);
            break;
        }
        case WEB_PUBLISH: {
            prefs.putString("web_publish_title", null);
            break;
        }
        default:
            break;
        }
    }

    @Override
    public void onSlideDetect() {
        if (!StringUtils.isBlank(templateFilter)) {
            filterTemplateNoteList(null);
        } else if (searchKeywords != null) {
            filterTemplateNoteList(null);
        } else if (!StringUtils.isBlank(noteTypeFilter)) {
            filterTemplateNoteList(null);
        }
    }
}
