/*
 * Deferred work posted by StatisticManager.appendId: when run, it builds one event from the action
 * id with StatisticManager.buildId, adds it to the shared manager's buffer through enqueue, and
 * logs the object when Config.enabled is set.
 */
package com.baidu.lifenote.statistic;

import android.content.Context;

import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.NoteLog;

import org.json.JSONObject;

final class AppendIdTask implements Runnable {
    final String actionId;
    final Context context;

    AppendIdTask(String actionId, Context context) {
        this.actionId = actionId;
        this.context = context;
    }

    @Override
    public void run() {
        JSONObject jsonObject = StatisticManager.buildId(actionId);
        StatisticManager.getInstance(context).enqueue(jsonObject);
        if (Config.enabled){
            NoteLog.verbose(StatisticManager.TAG, "appendToBuffer actionID: " + actionId + " write :" + jsonObject);
        }
    }
}
