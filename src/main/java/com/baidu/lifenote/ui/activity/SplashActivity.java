/*
 * Launch screen that broadcasts the main-launch action, marks the app as started and resets the
 * static launch state. It then starts SplashPreloadTask on a new thread and posts
 * SplashTimeoutRunnable 500 ms later. scheduleNextStep posts a single reused SplashGuideRunnable
 * to the main handler. Back presses are swallowed, and onDestroy drops every pending callback.
 */
package com.baidu.lifenote.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import com.baidu.lifenote.R;
import com.baidu.lifenote.statistic.StatisticManager;
import com.baidu.lifenote.ui.helper.NoteCache;
import com.baidu.lifenote.util.PreferenceStore;

import java.util.concurrent.atomic.AtomicBoolean;

public class SplashActivity extends BaseActivity {

    /**
     * Public static state; reset to false and null at the start of each onCreate.
     */
    public static boolean isLaunching = false;

    public static NoteCache launchHelper;

    /**
     * 延迟处理
     */
    private final int splashDelay = 500;

    private Handler handler = new Handler();

    private Runnable pendingCheck;

    Thread loaderThread;

    AtomicBoolean started = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        sendBroadcast(new Intent("com.baidu.lifenote.intent.action.MAIN_LAUNCH"));
        isLaunching = false;
        launchHelper = null;
        PreferenceStore.getInstance(this).putBoolean("app_started", true);
        started.set(true);
        loaderThread = new Thread(new SplashPreloadTask(this));
        loaderThread.start();
        handler.postDelayed(new SplashTimeoutRunnable(this), splashDelay);
        StatisticManager.appendType(this, "300028", "launcher");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes all callbacks and messages, so neither the timeout nor the guide
        // step runs after destroy.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Consuming back keeps the splash from being dismissed by the user.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    final void scheduleNextStep(SplashActivity activity) {
        if (pendingCheck == null) {
            pendingCheck = new SplashGuideRunnable(activity);
        }
        // Removing before posting keeps at most one queued run, so repeated calls collapse into
        // one guide step.
        handler.removeCallbacks(pendingCheck);
        handler.post(pendingCheck);
    }

}
