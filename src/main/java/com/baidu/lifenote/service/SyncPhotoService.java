/*
 * Watches the external image store and can post a status-bar notification with a thumbnail of a
 * photo; tapping it opens the pattern-lock screen with that image path. onCreate registers a
 * content observer and a receiver for the STOP_SYNC and CLEAR_TOP actions, and onDestroy removes
 * both. Processing is batched through the handler, and the package-visible fields hold the queue
 * state used by the helper objects built with this service.
 */
package com.baidu.lifenote.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.widget.RemoteViews;

import com.baidu.lifenote.R;
import com.baidu.lifenote.common.AppInfoUtil;
import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.ImageUtil;
import com.baidu.lifenote.common.ImageUtil.Options;
import com.baidu.lifenote.common.NoteLog;
import com.baidu.lifenote.statistic.StatisticManager;
import com.baidu.lifenote.ui.activity.PatternLockActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class SyncPhotoService extends Service {
    public static final String TAG = SyncPhotoService.class.getSimpleName();

    /**
     * Every client that binds receives this same binder, which wraps this service.
     */
    private LocalBinder binder = new LocalBinder(this);
    
    private MediaStoreObserver mediaObserver;

    private ServiceControlReceiver stopReceiver;
    

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    Handler handler = new Handler();

    int retryCount = 0;
    String lastImagePath = "";
    /**
     * Only the first notification after the service is created plays sound and vibrates;
     * showSyncNotification clears this flag.
     */
    boolean firstNotification = true;
    
    boolean scheduled = false;
    ArrayList pendingPaths = new ArrayList<String>(20);
    Runnable processTask = new PhotoQueueRunnable(this); 
    ContentResolver contentResolver;

    /**
     * Posts processTask after 30 ms. Further calls while scheduled is true add nothing, so a burst
     * of changes is handled by a single run. Nothing here sets scheduled back to false, so the
     * task must reset it before later calls can post again.
     */
    final void scheduleProcessing() {
        if (!scheduled) {
            handler.postDelayed(processTask, 30);
            scheduled = true;
        }
    }

    @Override
    public void onCreate() {
    	mediaObserver = new MediaStoreObserver(this);
        stopReceiver = new ServiceControlReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.baidu.lifenote.action.STOP_SYNC");
        filter.addAction("com.baidu.lifenote.action.CLEAR_TOP");
        registerReceiver(stopReceiver, filter);
        contentResolver = getContentResolver();
        // Passing true also reports changes to descendant URIs, such as a single image row under
        // the external images table.
        contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                true,
                mediaObserver);
        if (Config.enabled) {
            NoteLog.verbose(TAG, "check image service start");
        }
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(stopReceiver);
        if (mediaObserver != null) {
            getContentResolver().unregisterContentObserver(mediaObserver);
        }
        super.onDestroy();
    }

    /**
     * Carries the image path as launchProp, along with fixed flag, launchSetting and launch_from
     * extras. launch_from is cast to byte, so the receiving activity must read it as a byte.
     */
    private Intent buildPatternLockIntent(String imgPath) {
        Intent popWindow = new Intent(SyncPhotoService.this, PatternLockActivity.class);
        popWindow.setAction("com.baidu.lifenote.action.PATTERN_CHECK");
        popWindow.putExtra("flag", 4);
        popWindow.putExtra("launchProp",
                imgPath);
        popWindow.putExtra("launchSetting", false);
        popWindow.putExtra("launch_from",
                (byte) 3);
        return popWindow;
    }

    /**
     * Returns false without notifying when the image cannot be decoded. The thumbnail is requested
     * at the status bar height in both dimensions. It is rotated by its EXIF angle only when that
     * angle is positive; otherwise the original bitmap is used.
     */
    final boolean showSyncNotification(String imgPath) {
        int statusBarHeight = getStatusBarHeight(this);
        int displayHeight = statusBarHeight;
        ImageUtil.Options opt = new ImageUtil.Options();
        opt.reqWidth = displayHeight;
        opt.reqHeight = displayHeight;
        Bitmap origin = ImageUtil.loadUriBitmap(SyncPhotoService.this, Uri.fromFile(new File(imgPath)), opt); 
        if (origin == null) return false;
        int degree = ImageUtil.getExifRotation(imgPath);
        Bitmap image = (degree > 0) ? ImageUtil.rotateBitmap(origin, degree, true) : origin;

        Intent popWindow = buildPatternLockIntent(imgPath);
        PendingIntent contentIntent = PendingIntent.getActivity(SyncPhotoService.this,
                0, popWindow, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification noti = new Notification(
                R.drawable.ic_launcher, getString(R.string.syncNoti), System.currentTimeMillis());
        noti.setLatestEventInfo(SyncPhotoService.this, "", "", contentIntent);
               
        RemoteViews rv = new RemoteViews(getPackageName(), R.layout.notification_cell);
        rv.setImageViewBitmap(R.id.notificationImageView, image);
        
        // 窗口消失时的处理
        Intent dismiss = new Intent("com.baidu.lifenote.action.CLEAR_TOP");
        // Dismissing the notification sends CLEAR_TOP, which this service's own receiver listens
        // for.
        PendingIntent disIntent = PendingIntent.getBroadcast(SyncPhotoService.this, 0, dismiss, 0);
        noti.deleteIntent = disIntent;

        // 第一次通知, 使用声音震动
        if (firstNotification) {
            noti.defaults |= Notification.DEFAULT_SOUND;
            noti.defaults |= Notification.DEFAULT_VIBRATE;
            // Android reads this pattern as alternating wait and vibrate durations in
            // milliseconds, starting with no wait.
            noti.vibrate = new long[] {0, 100, 200, 300};
        }

        firstNotification = false;

        // 点击后自动消失
        noti.flags |= Notification.FLAG_AUTO_CANCEL;
        noti.number = 1;
        
        noti.contentView = rv;
        
        // 先取消已有的通知, 再提交新的.
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Every notification uses the same id, R.string.app_name, and the old one is cancelled
        // first, so at most one of these notifications is shown at a time.
        nm.cancel(R.string.app_name);
        nm.notify(R.string.app_name, noti);
        StatisticManager.appendId(getApplicationContext(), "300030");
        return true;
    }

    /**
     * Looks up the platform's internal status_bar_height dimension id by reflection and converts
     * it to pixels. Any failure, such as a missing class or field, is printed and returns 0.
     */
    private int getStatusBarHeight(Context context) {
        Class<?> c = null;
        Object obj = null;
        Field field = null;
        int x = 0, sbar = 0;
        try {
            c = Class.forName("com.android.internal.R$dimen");
            obj = c.newInstance();
            field = c.getField("status_bar_height");
            x = Integer.parseInt(field.get(obj).toString());
            sbar = context.getResources().getDimensionPixelSize(x);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return sbar;
    }
}
