/*
 * Deferred work posted by StatisticManager.appendIntPair: it carries an action id, an optional
 * type and two integers, and when run builds the event with buildIntPair, queues it on the shared
 * manager through enqueue and logs it when Config.enabled is set.
 */
package com.baidu.lifenote.statistic;

import android.content.Context;

import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.NoteLog;

import org.json.JSONObject;

final class AppendIntPairTask implements Runnable {
    final String actionId;
    final String type;
    final int value1;
    final int value2;
    final Context context;

    AppendIntPairTask(String actionId, String type, int value1, int value2, Context context) {
        this.actionId = actionId;
        this.type = type;
        this.value1 = value1;
        this.value2 = value2;
        this.context = context;
    }

    @Override
    public void run() {
        // Both integers are stored exactly as given, in value1 and value2.
        JSONObject jsonObject = StatisticManager.buildIntPair(actionId, type, value1, value2);
        StatisticManager.getInstance(context).enqueue(jsonObject);
        if (Config.enabled) {
            NoteLog.verbose(StatisticManager.TAG, "appendToBuffer actionID: " + actionId + " write :" + jsonObject);
        }
    }
}
