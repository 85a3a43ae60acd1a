/*
 * Receives the result of SettingActivity's update check and passes it back to the activity.
 * onCompleted stores the update info on the activity and posts CHECK_UPDATE_DONE with the parsed
 * file size to the activity's handler. onFetched only logs the raw JSON when Config.enabled is
 * true.
 */
package com.baidu.lifenote.ui.activity;

import android.text.TextUtils;

import com.baidu.clientupdate.IClientUpdaterCallback;
import com.baidu.clientupdate.appinfo.AppSearchInfo;
import com.baidu.clientupdate.appinfo.ClientUpdateInfo;
import com.baidu.clientupdate.appinfo.RecommandAppInfo;
import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.NoteLog;

import org.json.JSONObject;

/**
 * 客户端检查更新回调类
 * 
 */
class UpdaterCallback implements IClientUpdaterCallback {
    final private SettingActivity activity;

    UpdaterCallback(final SettingActivity activity) {
        this.activity = activity;
    }

    /**
     * 
     * @see com.baidu.clientupdate.IClientUpdaterCallback#onCompleted(com.baidu.clientupdate.appinfo.ClientUpdateInfo,
     *      com.baidu.clientupdate.appinfo.RecommandAppInfo,
     *      com.baidu.clientupdate.appinfo.AppSearchInfo)
     */
    @Override
    public void onCompleted(ClientUpdateInfo clientInfo, RecommandAppInfo recommandInfo, AppSearchInfo search) {
        // The info is stored even when null, replacing any earlier result.
        activity.updateInfo = clientInfo;
        int fileSize = 0;
        // mSize is parsed as an integer: "2048" gives 2048, while a missing, empty or non-numeric
        // value such as "2.5M" gives 0.
        if ((clientInfo != null) && !TextUtils.isEmpty(clientInfo.mSize)) {
            try {
                fileSize = Integer.valueOf(clientInfo.mSize);
            } catch (Exception e) {
                fileSize = 0;
            }
        }
        // The message carries the size in arg1, 0 in arg2 and the info as obj, and is delivered on
        // the handler's own thread.
        activity.handler.obtainMessage(SettingActivity.CHECK_UPDATE_DONE, fileSize, 0, clientInfo).sendToTarget();
    }

    /**
     * 
     * @see com.baidu.clientupdate.IClientUpdaterCallback#onError(org.json.JSONObject)
     */
    @Override
    public void onError(JSONObject error) {
    }

    /**
     * 
     * @see com.baidu.clientupdate.IClientUpdaterCallback#onException(org.json.JSONObject)
     */
    @Override
    public void onException(JSONObject exception) {
    }

    /**
     * 
     * @see com.baidu.clientupdate.IClientUpdaterCallback#onFetched(org.json.JSONObject)
     */
    @Override
    public void onFetched(JSONObject jsonObj) {
        if (Config.enabled) {
            NoteLog.debug(SettingActivity.TAG, "result: " + jsonObj.toString());
        }
    }
}
