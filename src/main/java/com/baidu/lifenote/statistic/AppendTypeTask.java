/*
 * Deferred work posted by StatisticManager.appendType: when run it builds an event via buildType,
 * leaving out type1 if the type is null, queues it on the shared manager's buffer and logs it when
 * Config.enabled is set.
 */
package com.baidu.lifenote.statistic;

import android.content.Context;

import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.NoteLog;

import org.json.JSONObject;

final class AppendTypeTask implements Runnable {
    final String actionId;
    final String type;
    final Context context;

    AppendTypeTask(String actionId, String type, Context context) {
        this.actionId = actionId;
        this.type = type;
        this.context = context;
    }

    @Override
    public void run() {
        JSONObject jsonObject = StatisticManager.buildType(actionId,type);
        StatisticManager.getInstance(context).enqueue(jsonObject);
        if (Config.enabled) {
            NoteLog.verbose(StatisticManager.TAG, "appendToBuffer actionID: " + actionId + " write :" + jsonObject);
        }
    }
}
