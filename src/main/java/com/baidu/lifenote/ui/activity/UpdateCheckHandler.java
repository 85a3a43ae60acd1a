/*
 * Handles update-check results sent as message 1 with a ClientUpdateInfo. Status 1 means an update
 * exists. When the is_update_inititive preference is true, Wi-Fi starts the download and 2G/3G
 * shows a dialog, with a toast if the APK path cannot be prepared. When it is false, Wi-Fi
 * downloads quietly, and only if the APK file is absent. Status 0 shows an up-to-date toast only
 * when the preference is true. Last, it tracks the server version code and resets the update-shown
 * counters when that code changes.
 */
package com.baidu.lifenote.ui.activity;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.baidu.clientupdate.appinfo.ClientUpdateInfo;
import com.baidu.lifenote.R;
import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.NetworkUtil;
import com.baidu.lifenote.common.NetworkUtil.NetworkType;
import com.baidu.lifenote.common.NoteLog;
import com.baidu.lifenote.util.PreferenceStore;

import java.io.File;

class UpdateCheckHandler extends Handler {

    private final SettingActivity activity;

    UpdateCheckHandler(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case 1:
            ClientUpdateInfo info = (ClientUpdateInfo) msg.obj;
            // The flag chooses between the visible path (toasts, dialog) and the quiet path below.
            boolean isInit = activity.prefs.getBoolean("is_update_inititive", false);
            if (info != null) {
                // An empty status skips both status branches. A non-numeric status makes
                // Integer.valueOf throw NumberFormatException.
                if (!TextUtils.isEmpty(info.mStatus) && Integer.valueOf(info.mStatus).intValue() == 1) {
                    if (isInit) {
                        // getNetworkType is queried again for each comparison. Network types other
                        // than Wi-Fi, 2G or 3G do nothing in this branch.
                        if (NetworkUtil.getNetworkType(activity) == NetworkType.TYPE_WIFI) {
                            if (!activity.prepareApkPath()) {
                                activity.showToast(
                                        activity.getResources().getString(
                                                R.string.init_storage_erroe), Toast.LENGTH_SHORT);
                                // This break leaves the switch, so both the download and the
                                // version bookkeeping below are skipped.
                                break;
                            }
                            activity.startDownload(true, false);

                        } else if (NetworkUtil.getNetworkType(activity) == NetworkType.TYPE_2G
                                || NetworkUtil.getNetworkType(activity) == NetworkType.TYPE_3G) {
                            if (!activity.prepareApkPath()) {
                                activity.showToast(
                                        activity.getResources().getString(
                                                R.string.init_storage_erroe), Toast.LENGTH_SHORT);
                                break;
                            }
                            activity.showUpdateDialog();
                        }

                    } else {
                        if (NetworkUtil.getNetworkType(activity) == NetworkType.TYPE_WIFI) {
                            if (!activity.prepareApkPath()) {
                                // On the quiet path, a failure to prepare the path is silent and
                                // also skips the version bookkeeping.
                                break;
                            }
                            File file = new File(activity.apkPath);
                            // Download only when no file exists at apkPath yet, so an existing
                            // file is not fetched again.
                            if (!file.exists()) {
                                activity.startDownload(false, false);
                            }

                        } else if (NetworkUtil.getNetworkType(activity) == NetworkType.TYPE_2G
                                || NetworkUtil.getNetworkType(activity) == NetworkType.TYPE_3G) {
                            // On 2G/3G the quiet path only prepares the path and downloads
                            // nothing.
                            if (!activity.prepareApkPath()) {
                                break;
                            }
                        }
                    }
                } else if (!TextUtils.isEmpty(info.mStatus)
                        && Integer.valueOf(info.mStatus).intValue() == 0) {
                    if (Config.enabled) {

                        NoteLog.debug(SettingActivity.TAG, "ClientUpdateInfo:" + info.toString());
                    }
                    if (isInit) {
                        activity.showToast(activity.getString(R.string.verNew), Toast.LENGTH_SHORT);
                    } else {
                        if (Config.enabled) {
                            NoteLog.verbose(SettingActivity.TAG, "version is recently!");
                        }

                    }
                }

                // Version bookkeeping: the stored value defaults to ver, so when nothing is stored
                // no reset happens and nothing is written. For example, stored 100 with server 101
                // resets both shown counters to 0 and stores 101.
                String ver = info.mVercode;
                if (ver != null) {
                    String tempVer = PreferenceStore.getInstance(activity).getString(
                            "update_ver_on_server", ver);
                    if (!tempVer.equals(ver)) {
                        PreferenceStore.getInstance(activity).putInt("update_shown_times", 0);
                        PreferenceStore.getInstance(activity).putInt("update_shown_dialog_times", 0);
                        PreferenceStore.getInstance(activity).putString("update_ver_on_server", ver);
                    }
                }
            }
            break;
        default:
            break;
        }
        // The base Handler is called for every message, including what values not handled above.
        super.handleMessage(msg);
    }

}
