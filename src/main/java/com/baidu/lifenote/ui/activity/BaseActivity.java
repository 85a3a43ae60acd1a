package com.baidu.lifenote.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.baidu.lifenote.cache.FileCache;
import com.baidu.lifenote.common.AppInfoUtil;
import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.NoteLog;
import com.baidu.lifenote.common.TimeUtil;
import com.baidu.lifenote.service.SyncPhotoService;
import com.baidu.lifenote.statistic.StatisticManager;
import com.baidu.lifenote.task.ActivateHandler;
import com.baidu.lifenote.ui.fragment.CustomDialogFragment;
import com.baidu.lifenote.util.PreferenceStore;
import com.baidu.lifenote.util.StorageUtils;

/**
 * Base activity
 */
public abstract class BaseActivity extends FragmentActivity {

    /**
     * Static, so it is shared by all activities. It is set on entering the foreground and used to
     * compute time spent on entering the background.
     */
    private static long foregroundTime = 0L;

    /**
     * if true, activity was brought to front by user action such as click
     * otherwise, brought by system or other AP
     */
    protected boolean userAction = true;

    protected FileCache baseHelper;

    /**
     * Application是否在前台，以 onResumeFragments() 和 onStop() 为触发点.暂时作为公共变量
     */
    protected static boolean appInForeground = false;

    /**
     * true if touching outside of EditText hides the soft input
     */
    private boolean autoHideInput = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Config.enabled) {
            NoteLog.debug("Activity onCreate : " + getClass().getSimpleName());
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        if (Config.enabled) {
            NoteLog.debug("Activity onDestroy : " + getClass().getSimpleName());
        }
        super.onDestroy();
    }

    /**
     * save in case for user action, means user click something to enter others activity.
     */
    @Override
    protected void onSaveInstanceState(Bundle outstate) {
        if (Config.enabled) {
            NoteLog.debug("Activity onSaveInstanceState : " + getClass().getSimpleName());
        }
        // Saving userAction lets a recreated activity keep the flag that onStop and the lock check
        // depend on.
        outstate.putBoolean("user_action", userAction);
        super.onSaveInstanceState(outstate);
        // Set after super so the flag stays true until the next onResumeFragments clears it. This
        // lets callers avoid fragment transactions that would fail after state is saved.
        instanceStateSaved = true;
    }

    /**
     * restore user action
     */
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        if (state != null) {
            userAction = state.getBoolean("user_action");
        }
        super.onRestoreInstanceState(state);
    }

    /**
     * lost focus after startActivity
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Activity.startActivity routes through startActivityForResult, so ordinary launches also
        // clear userAction. onStop then skips the photo service check for that stop.
        super.startActivityForResult(intent, requestCode);
        // flag for calling activity has lost focus
        userAction = false;
    }

    /**
     * lost focus after startActivity
     */
    @SuppressLint("NewApi")
    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        super.startActivityForResult(intent, requestCode, options);
        userAction = false;
    }

    // true between onSaveInstanceState() and the next onResumeFragments()
    private boolean instanceStateSaved = false;

    @Override
    protected void onStop() {
        // appInForeground is cleared only when no activity of the app is in front. Moving between
        // the app's own activities therefore does not count as entering the background.
        super.onStop();

        // if main task is released, application enters background
        if (!AppInfoUtil.isAppInForeground(this)) {
            appInForeground = false;
            onAppEnterBackground();
            if (Config.enabled) {
                NoteLog.debug("Activity stop to background : " + getClass().getSimpleName());
            }
        }
        // The photo service is judged only when the app has gone to the background and this stop
        // was not caused by the activity launching another one.
        if (!appInForeground && userAction) {
            judgePhotoService();
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // The flag is static, so only the first activity resumed after the background triggers
        // onAppEnterForeground.
        if (!appInForeground) {
            appInForeground = true;
            onAppEnterForeground();
            if (Config.enabled) {
                NoteLog.debug("Activity resume from background : " + getClass().getSimpleName());
            }
        }

        // Any later stop counts as a user action again until another activity is started from
        // here.
        userAction = true;
        instanceStateSaved = false;
    }

    @Override
    public void onBackPressed() {
        // Exceptions from super.onBackPressed are logged only when Config.enabled and are
        // otherwise dropped.
        try {
            super.onBackPressed();
        } catch (Exception e) {
            if (Config.enabled) {
                NoteLog.error("onBackPressed ex: " + e.getMessage());
            }
        }
    }

    public boolean isInstanceStateSaved() {
        return instanceStateSaved;
    }

    /**
     * @return the autoHideInput
     */
    public boolean isAutoHideInputOutside() {
        return autoHideInput;
    }

    /**
     * @param autoHideInput the autoHideInput to set
     */
    public void setAutoHideInputOutside(boolean autoHideInput) {
        this.autoHideInput = autoHideInput;
    }

    Toast toast;

    public void showToast(int resId, int duration) {
        if (isFinishing()) {
            return;
        }
        // Any previous toast is cancelled first, so repeated calls do not queue toasts.
        if (toast != null) {
            toast.cancel();
        }
        // Off the main thread the toast is built and shown through runOnUiThread instead.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            toast = Toast.makeText(this, resId, duration);
            toast.show();
        } else {
            runOnUiThread(new ToastRunnable(this, resId, duration));
        }
    }

    public void showToast(CharSequence text, int duration) {
        if (isFinishing()) {
            return;
        }
        if (toast != null) {
            toast.cancel();
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            toast = Toast.makeText(this, text, duration);
            toast.show();
        } else {
            runOnUiThread(new TextToastRunnable(this, text, duration));
        }
    }

    /**
     * A null args bundle is replaced with an empty one. "cancelable" defaults to true and
     * "dialog_id" is always set to dlTag.
     */
    public void showCustomDialog(int dlTag, Bundle argss, Object[] listeners) {
        Bundle args = argss;
        if (args == null) {
            args = new Bundle();
        }
        // The back stack is popped first. If state is already saved, this throws
        // IllegalStateException and the dialog is not shown at all.
        try {
            // if the fragment state is saved, can not perform the popBackStackImmediate
            getSupportFragmentManager().popBackStackImmediate();
        } catch (IllegalStateException e) {
            if (Config.enabled) {
                e.printStackTrace();
            }
            // do not show the dialog if has saved the instance state, because it will crash
            return;
        }

        args.putInt("dialog_id", dlTag);

        CustomDialogFragment newFragment = CustomDialogFragment.newInstance(args);
        newFragment.setCancelable(args.getBoolean("cancelable", true));
        newFragment.setListeners(listeners);
        newFragment.show(getSupportFragmentManager(), CustomDialogFragment.TAG);

        if (Config.enabled) {
            NoteLog.debug("showCustomDialog: " + args);
        }
    }

    /**
     * remove custom dialog
     */
    public void removeCustomDialog() {
        // Only the fragment tagged CustomDialogFragment.TAG is looked up. dismissAllowingStateLoss
        // also works after state is saved.
        DialogFragment existFragment = (DialogFragment) getSupportFragmentManager()
                .findFragmentByTag(CustomDialogFragment.TAG);

        if (existFragment != null) {
            // if it's not available now, means activity instance state saved, launch not allowed
            existFragment.dismissAllowingStateLoss();

            if (Config.enabled) {
                NoteLog.debug("removeCustomDialog");
            }
        }
    }

    /**
     * remove custom dialog
     */
    public void removeAllCustomDialog() {
        // The instanceof check also skips null entries in the fragment list.
        for (final Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment) {

                // if it's not available now, means activity instance state saved, launch not allowed
                ((DialogFragment) fragment).dismissAllowingStateLoss();
                if (Config.enabled) {
                    NoteLog.debug("removeCustomDialog");
                }
            }
        }
    }

    public boolean showSoftInput(View targetView) {
        targetView.setFocusable(true);
        targetView.requestFocus();

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        boolean result = imm.showSoftInput(targetView, 0);

        if (Config.enabled) {
            NoteLog.debug("showSoftInput: " + result);
        }
        return result;
    }

    /**
     * @param view  View
     * @param force 是否完全隐藏掉
     * @return true success, false fail.
     */
    public boolean hideSoftInput(View view, boolean force) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // With force, the isActive check is skipped and hiding is always attempted.
        boolean result = force || imm.isActive(view);
        if (result) {
            result = imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        if (Config.enabled) {
            NoteLog.debug("hideSoftInput: " + result);
        }

        return result;
    }

    /**
     * 从前台切入后台
     */
    public void onAppEnterBackground() {
        // current time
        long now = System.currentTimeMillis();
        // time spent
        long duration = (now - foregroundTime) / 1000L;

        // time slot
        int timeSlot = TimeUtil.getHalfHourSlot(now);

        // BaseLockableActivity reads this timestamp to decide whether the pattern check is due.
        PreferenceStore.getInstance(this).putLong("app_deactivate_time", now);

        // time spent statistic
        StatisticManager.appendInt(this, "300001", String.valueOf(timeSlot), (int) duration);

        // Flushed on every background entry so the time-spent entry is written. The duration is in
        // whole seconds, for example 90500 ms gives 90.
        StatisticManager.getInstance(this).flush();
    }

    /**
     * 从后台切入前台
     */
    public void onAppEnterForeground() {
        // current time
        foregroundTime = System.currentTimeMillis();

        // An activation request starts on every entry to the foreground.
        startActivateRequset();

        // When no storage type is set, the user directory is set from "user_id", falling back to
        // "unlogin".
        if (!StorageUtils.hasStorageType(this)) {
            StorageUtils.setUserDirectory(this,
                    PreferenceStore.getInstance(this).getString("user_id", "unlogin"));
        }
    }

    /**
     * 发起激活
     */
    protected void startActivateRequset() {
        new ActivateHandler(null).start();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // The status bar height is cached once, on the first window focus. It is taken from
            // the visible frame top, or from getStatusBarHeight when the top is 0.
            if (AppInfoUtil.counter <= 0) { // not initialize yet
                Rect frame = new Rect();
                findViewById(android.R.id.content).getWindowVisibleDisplayFrame(frame);
                if (frame.top > 0) {
                    AppInfoUtil.counter = frame.top;
                } else {
                    AppInfoUtil.counter = AppInfoUtil.getStatusBarHeight(getApplicationContext());
                }
            }
        }
    }

    public void setUserAction(boolean ua) {
        userAction = ua;
    }

    /**
     * 根据设置判断是否启动Service
     */
    public void judgePhotoService() {
        // "photo_album_state" defaults to true. The service is explicitly stopped when the setting
        // is off.
        if (PreferenceStore.getInstance(this).getBoolean("photo_album_state", true)) {
            startService(new Intent("com.baidu.lifenote.action.SYNC_PHOTO", null, this, SyncPhotoService.class));
        } else {
            stopService(new Intent("com.baidu.lifenote.action.SYNC_PHOTO", null, this, SyncPhotoService.class));
        }
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is checked, and the event is always passed on to normal dispatch
        // afterwards.
        if (autoHideInput) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                View focusView = getCurrentFocus();
                if (shouldHideInput(focusView, ev)) {
                    // hide the keyboard when touching outside of the focused EditText
                    hideSoftInput(focusView, true);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * judge whether the soft input should be hidden for the touch event
     *
     * @param view  focus view, which may be EditText
     * @param event touch event
     * @return true if the focus view is an EditText and the event is outside of it
     */
    public boolean shouldHideInput(View view, MotionEvent event) {
        if ((view != null) && (view instanceof EditText)) {
            int[] leftTop = {0, 0};
            // get coordinate of the focus view
            view.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + view.getHeight();
            int right = left + view.getWidth();
            // The bounds are strict, so a touch exactly on the view's edge counts as outside. The
            // view's position comes from getLocationInWindow.
            if (event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom) {
                // if the event is inside the EditText, keep the keyboard
                return false;
            } else {
                // touching outside of EditText hide the keyboard
                return true;
            }
        }
        return false;
    }


    /**
     * 退出应用，关闭进程
     */
    public void exitApp() {
        // The task is moved back and the activity finished before System.exit ends the process.
        BaseActivity.this.moveTaskToBack(true); // 退到后台
        finish();
        System.exit(0); // 关闭进程
    }

}
