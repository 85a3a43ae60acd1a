/*
 * Deferred work posted by StatisticManager.appendInt: when run it builds an event via buildInt,
 * where value1 stays 1 and the given integer goes into value2, then queues it on the shared
 * manager and logs it if Config.enabled is set.
 */
package com.baidu.lifenote.statistic;

import android.content.Context;

import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.NoteLog;

import org.json.JSONObject;

final class AppendIntTask implements Runnable {
    final String actionId;
    final String type;
    final int value;
    final Context context;

    AppendIntTask(String actionId, String type, int value, Context context) {
        this.actionId = actionId;
        this.type = type;
        this.value = value;
        this.context = context;
    }

    @Override
    public void run() {
        JSONObject jsonObject= StatisticManager.buildInt(actionId,type,value);
        StatisticManager.getInstance(context).enqueue(jsonObject);
        if (Config.enabled) {
            NoteLog.verbose(StatisticManager.TAG, "appendToBuffer actionID: " + actionId + " write :" + jsonObject);
        }
    }
}
