/*
 * Deferred work posted by StatisticManager.appendJson: when run it stamps the caller's JSON object
 * with id, timestamp, value1 and an optional type1 via buildJson, queues that same object on the
 * shared manager and logs it if Config.enabled is set.
 */
package com.baidu.lifenote.statistic;

import android.content.Context;

import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.NoteLog;

import org.json.JSONObject;

final class AppendJsonTask implements Runnable {
    final String actionId;
    final String type;
    final JSONObject content;
    final Context context;

    AppendJsonTask(String actionId, String type, JSONObject content, Context context) {
        this.actionId = actionId;
        this.type = type;
        this.content = content;
        this.context = context;
    }

    @Override
    public void run() {
        JSONObject jsonObject = StatisticManager.buildJson(actionId, type, content);
        StatisticManager.getInstance(context).enqueue(jsonObject);
        if (Config.enabled) {
            NoteLog.verbose(StatisticManager.TAG, "appendToBuffer actionID: " + actionId + " write :" + jsonObject);
        }
    }
}
