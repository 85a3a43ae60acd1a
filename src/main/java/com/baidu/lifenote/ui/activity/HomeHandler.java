/*
 * Dispatches home-screen messages by msg.what. Most cases forward to HomeActivity methods: 0 shows
 * the login dialog, 1 redraws the list, 2 starts a background refresh, 3 handles weather and tip
 * results, 5 handles a client update check, 6 and 7 show and remove the custom dialog, 8 handles
 * an image result, 9 scrolls the list, 10 opens the share panel and 11 shows a floating banner.
 * Callers pass payloads in arg1, arg2 and obj, and each case casts obj to the type it expects.
 * Unknown codes are ignored.
 */
package com.baidu.lifenote.ui.activity;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.baidu.clientupdate.appinfo.ClientUpdateInfo;
import com.baidu.cloudsdk.social.share.ShareContent;
import com.baidu.cloudsdk.social.share.SocialShare;
import com.baidu.lifenote.R;
import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.NetworkUtil;
import com.baidu.lifenote.common.NoteLog;
import com.baidu.lifenote.ui.helper.ShareListener;
import com.baidu.lifenote.ui.helper.TipInfo;
import com.baidu.lifenote.ui.helper.WeatherInfo;
import com.baidu.lifenote.ui.widget.FloatingBanner;
import com.baidu.lifenote.util.PreferenceStore;

import java.io.File;

/**
 * 本地用于事件处理
 *
 */
class HomeHandler extends Handler {
    final HomeActivity activity;

    HomeHandler(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case 0:
            activity.showLoginDialog();
            break;
        // 更新ListView
        case 1:
            // Drops any other queued redraw messages, so a burst of posts produces a single
            // notifyDataSetChanged.
            activity.handler.removeMessages(1);
            activity.noteListAdapter.notifyDataSetChanged();
            break;
        // 更新笔记列表记录
        case 2:
            // Clears queued refresh and redraw messages first. HomeRefreshTask, which gets arg1
            // and the String in obj, then runs through postToExecutor instead of on this handler.
            activity.handler.removeMessages(2);
            activity.handler.removeMessages(1);
            activity.postToExecutor(new HomeRefreshTask(activity, msg.arg1, (String) msg.obj));
            break;
        // 天气与Tip信息获取
        case 3:
            // Bit 1 of weatherState marks weather as loaded and bit 2 marks the tip. A null obj,
            // another type or an invalid result falls through to the server-error failure.
            if (msg.obj != null) {
                if (msg.obj instanceof WeatherInfo) {
                    WeatherInfo weather = (WeatherInfo) msg.obj;
                    if (weather.isValid()) {
                        // 标记天气已加载
                        activity.weatherState |= 1;
                        activity.updateWeatherViews(weather, null);
                        break;
                    }
                } else if (msg.obj instanceof TipInfo) {
                    TipInfo tip = (TipInfo) msg.obj;
                    if (tip.isValid()) {
                        // 标记Tip已加载
                        activity.weatherState |= 2;
                        activity.updateWeatherViews(null, tip);
                        break;
                    }
                }
            }
            activity.showWeatherError(activity.getString(R.string.weather_tip_error_server));
            break;
        // 客户端更新
        case 5:
            // If obj is null, all update handling is skipped, including the version bookkeeping
            // below.
            ClientUpdateInfo info = (ClientUpdateInfo) msg.obj;
            // true selects the user-started path, the opposite of the non-initiative branch
            // further down; it also decides whether failures and "already newest" produce toasts.
            boolean briefCheck = PreferenceStore.getInstance(activity.getApplicationContext())
                    .getBoolean("is_update_inititive", false);
            if (info != null) {
                // Status "1" starts the update flow. Any network type other than Wi-Fi, 2G or 3G
                // does nothing here.
                if (!TextUtils.isEmpty(info.mStatus) && Integer.valueOf(info.mStatus) == 1) {
                    if (briefCheck) {
                        if (NetworkUtil.getNetworkType(activity) == NetworkUtil.NetworkType.TYPE_WIFI) {
                            // On the user-started path, a failure from prepareApkPath shows a
                            // storage-error toast and ends the case.
                            if (!activity.prepareApkPath()) {
                                activity.showToast(activity.getResources().getString(R.string.init_storage_erroe),
                                        Toast.LENGTH_SHORT);
                                break;
                            }
                            activity.downloadUpdate(true, false);
                        } else if (NetworkUtil.getNetworkType(activity) == NetworkUtil.NetworkType.TYPE_2G
                                || NetworkUtil.getNetworkType(activity) == NetworkUtil.NetworkType.TYPE_3G) {
                            if (!activity.prepareApkPath()) {
                                activity.showToast(activity.getResources().getString(R.string.init_storage_erroe),
                                        Toast.LENGTH_SHORT);
                                break;
                            }
                            // On 2G/3G the user is asked through a dialog instead of the download
                            // starting directly.
                            activity.showUpdateDialog();
                        }
                    } else {
                        // 非主动更新模式
                        if (NetworkUtil.getNetworkType(activity) == NetworkUtil.NetworkType.TYPE_WIFI) {
                            if (!activity.prepareApkPath()) {
                                // In silent mode a storage failure ends the case without a toast.
                                break;
                            }
                            // 如果地址不存在则下载
                            File file = new File(activity.apkPath);
                            if (!file.exists()) {
                                activity.downloadUpdate(false, false);
                            }
                        } else if (NetworkUtil.getNetworkType(activity) == NetworkUtil.NetworkType.TYPE_2G
                                || NetworkUtil.getNetworkType(activity) == NetworkUtil.NetworkType.TYPE_3G) {
                            if (!activity.prepareApkPath()) {
                                break;
                            }
                            // On mobile data, silent mode only sets pendingUpdate and does not
                            // download.
                            activity.pendingUpdate = true;
                        }
                    }
                } else {
                    // Status "0" means no newer version. Only a user-started check tells the user,
                    // with a toast.
                    if (!TextUtils.isEmpty(info.mStatus) && Integer.valueOf(info.mStatus) == 0) {
                        if (Config.enabled) {
                            NoteLog.debug(HomeActivity.TAG, "ClientUpdateInfo:" + info.toString());
                        }
                        if (briefCheck) {
                            activity.showToast(activity.getString(R.string.verNew), Toast.LENGTH_SHORT);
                        } else {
                            if (Config.enabled) {
                                NoteLog.verbose(HomeActivity.TAG, "version is recently!");
                            }
                        }
                    }
                }
                // This runs for any non-null info, whatever its status. getString falls back to
                // verServer, so a missing key compares as equal and nothing is reset. When the
                // versions differ, for example stored "20" and server "21", both shown counters go
                // back to 0 and "21" is stored.
                String verServer = info.mVercode;
                if (verServer != null) {
                    String verFile = PreferenceStore.getInstance(activity).getString(
                            "update_ver_on_server", verServer);
                    if (!verFile.equals(verServer)) {
                        PreferenceStore.getInstance(activity).putInt("update_shown_times", 0);
                        PreferenceStore.getInstance(activity).putInt("update_shown_dialog_times", 0);
                        PreferenceStore.getInstance(activity).putString("update_ver_on_server", verServer);
                    }
                }
            }
            break;
        // 弹出自定义对话框
        case 6:
            activity.showCustomDialog(msg.arg1, (Bundle) msg.obj, null);
            break;
        // 删除自定义对话框
        case 7:
            activity.removeCustomDialog();
            break;
        case 8:
            activity.handleImageResult((Uri) msg.obj, false);
            break;
        case 9:
            // arg1 is a data position that does not count headers, and arg2 is the pixel offset
            // from the top. For example, with one header and arg1 = 3, the list selects row 4.
            activity.noteListView.setSelectionFromTop(msg.arg1 + activity.noteListView.getHeaderViewsCount(), msg.arg2);
            break;
        case 10:
            // No share panel is shown while the activity is finishing.
            if (!activity.isFinishing()) {
                SocialShare.getInstance(activity).show(activity.getWindow().getDecorView(), (ShareContent) msg.obj,
                        SocialShare.Theme.LIGHT, new ShareListener(activity.getApplicationContext()));
            }
            break;
        case 11:
            // arg1 must be a valid BannerType ordinal, because it indexes values() directly.
            FloatingBanner.BannerType type = FloatingBanner.BannerType.values()[msg.arg1];
            activity.floatingBanner.show(type, (String) msg.obj);
            break;
        default:
            break;
        }

    }
}
