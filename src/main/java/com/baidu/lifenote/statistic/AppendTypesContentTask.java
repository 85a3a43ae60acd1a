/*
 * Deferred work posted by StatisticManager.appendTypesContent: when run it builds an event via
 * buildTypesContent, which adds type1, type2 and content1 each only when non-null, queues it on
 * the shared manager through enqueue and logs the object if Config.enabled is set.
 */
package com.baidu.lifenote.statistic;

import android.content.Context;

import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.NoteLog;

import org.json.JSONObject;

final class AppendTypesContentTask implements Runnable{
    final String actionId;
    final String type;
    final String type2;
    final String content;
    final Context context;

    AppendTypesContentTask(String actionId,String type,String type2,String content,Context context) {
        this.actionId = actionId;
        this.type = type;
        this.type2 = type2;
        this.content = content;
        this.context = context;
    }

    @Override
    public void run() {
        JSONObject jsonObject = StatisticManager.buildTypesContent(actionId, type,type2, content);
        StatisticManager.getInstance(context).enqueue(jsonObject);
        if (Config.enabled) {
            NoteLog.verbose(StatisticManager.TAG, "appendToBuffer actionID: " + actionId + " write :" + jsonObject);
        }
    }
}
