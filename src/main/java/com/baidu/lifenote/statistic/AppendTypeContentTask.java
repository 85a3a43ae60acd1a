/*
 * Deferred work posted by StatisticManager.appendTypeContent: when run it builds an event via
 * buildTypeContent, which adds type1 and content1 only when they are non-null, queues it on the
 * shared manager's buffer with enqueue and logs it if Config.enabled is set.
 */
package com.baidu.lifenote.statistic;

import android.content.Context;

import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.NoteLog;

import org.json.JSONObject;

final class AppendTypeContentTask implements Runnable {
    final String actionId;
    final String type;
    final String content;
    final Context context;

    AppendTypeContentTask(String actionId, String type,String content, Context context) {
        this.actionId = actionId;
        this.type = type;
        this.content = content;
        this.context = context;
    }

    @Override
    public void run() {
        JSONObject jsonObject = StatisticManager.buildTypeContent(actionId,type,content);
        StatisticManager.getInstance(context).enqueue(jsonObject);
        if (Config.enabled) {
            NoteLog.verbose(StatisticManager.TAG, "appendToBuffer actionID: " + actionId + " write :" + jsonObject);
        }
    }
}
