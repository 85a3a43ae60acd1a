/*
 * Collects statistic events and passes them in batches to StatisticStorage. Each static append
 * method drops an empty action id, then posts a matching task on one shared AsyncMessageHandler;
 * the task builds a JSONObject with a build method and calls enqueue on the singleton. enqueue
 * keeps events in an in-memory list and, at 16 entries, starts an asynchronous save with flush
 * set, which also triggers an upload unless storage debug is on; flush and flushBuffer hand over
 * whatever is left.
 */
package com.baidu.lifenote.statistic;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.lifenote.common.AsyncMessageHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StatisticManager {
	static final String TAG = StatisticManager.class.getSimpleName();
	private volatile static StatisticManager instance = null;
	private static AsyncMessageHandler executor = new AsyncMessageHandler();

	/**
	 * Created on first call with that call's context; later contexts are ignored, and the storage
	 * singleton is fetched once here.
	 */
	public static StatisticManager getInstance(Context context) {
		if (instance == null) {
			instance = new StatisticManager(context);
		}
		return instance;
	}

	private StatisticManager(Context context) {
		storage = StatisticStorage.getInstance(context);
	}

	/**
	 * A null or empty action id is dropped here, before any task is posted; the same check guards
	 * each append method below.
	 */
	public static void appendId(Context context, String actionId) {
		if (!TextUtils.isEmpty(actionId)) {
			executor.post(new AppendIdTask(actionId, context));
		}
	}

    public static void appendType(Context context,String actionId,String type){
        if (!TextUtils.isEmpty(actionId)) {
            executor.post(new AppendTypeTask(actionId,type,context));
        }
    }

    public static void appendTypeContent(Context context,String actionId,String type,String content){
        if (!TextUtils.isEmpty(actionId)) {
            executor.post(new AppendTypeContentTask(actionId,type,content,context));
        }
    }

    public static void appendTypesContent(Context context, String actionId, String type, String type2, String content) {
        if (!TextUtils.isEmpty(actionId)) {
            executor.post(new AppendTypesContentTask(actionId,type,type2,content,context));
        }
    }

	public static void appendInt(Context context, String actionId, String type, int value) {
		if (!TextUtils.isEmpty(actionId)) {
			executor.post(new AppendIntTask(actionId,type,value,context));
		}
	}

	public static void appendIntPair(Context context, String actionId, String type, int value1, int value2) {
		if (!TextUtils.isEmpty(actionId)) {
			executor.post(new AppendIntPairTask(actionId,type,value1,value2,context));
		}
	}

    public static void appendJson(Context context,String actionId,String type,JSONObject body) {
        if (!TextUtils.isEmpty(actionId)) {
            executor.post(new AppendJsonTask(actionId, type, body, context));
        }
    }

	/**
	 * value1 is fixed at 1 here; a JSONException turns the result into null, which enqueue
	 * silently drops.
	 */
	static JSONObject buildId(String actionID) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("id", actionID);
			jsonObject.put("timestamp", System.currentTimeMillis());
			jsonObject.put("value1", 1);
		} catch (JSONException e) {
			jsonObject = null;
			e.printStackTrace();
		}
		return jsonObject;
	}

    /**
     * type1 is left out rather than stored as null when no type is given.
     */
    static JSONObject buildType(String actionID,String type) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", actionID);
            jsonObject.put("timestamp", System.currentTimeMillis());
            jsonObject.put("value1", 1);
            if (type!=null){
                jsonObject.put("type1", type);
            }
        } catch (JSONException e) {
            jsonObject = null;
            e.printStackTrace();
        }
        return jsonObject;
    }

    static JSONObject buildTypeContent(String actionID,String type,String content) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", actionID);
            jsonObject.put("timestamp", System.currentTimeMillis());
            jsonObject.put("value1", 1);
            if (type!=null){
                jsonObject.put("type1", type);
            }
            if (content!=null){
                jsonObject.put("content1", content);
            }

        } catch (JSONException e) {
            jsonObject = null;
            e.printStackTrace();
        }
        return jsonObject;
    }

    static JSONObject buildTypesContent(String actionID, String type, String type2, String content) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", actionID);
            jsonObject.put("timestamp", System.currentTimeMillis());
            jsonObject.put("value1", 1);
            if (type!=null){
                jsonObject.put("type1", type);
            }
            if (type2!=null){
                jsonObject.put("type2", type2);
            }
            if (content!=null){
                jsonObject.put("content1", content);
            }

        } catch (JSONException e) {
            jsonObject = null;
            e.printStackTrace();
        }
        return jsonObject;
    }

	/**
	 * Unlike buildIntPair, value1 stays 1 and the caller's integer goes into value2.
	 */
	static JSONObject buildInt(String actionID, String type, int value) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("id", actionID);
			jsonObject.put("timestamp", System.currentTimeMillis());
			jsonObject.put("value1", 1);
			jsonObject.put("value2", value);
			if (type != null) {
				jsonObject.put("type1", type);
			}
		} catch (JSONException e) {
			jsonObject = null;
			e.printStackTrace();
		}
		return jsonObject;
	}

	static JSONObject buildIntPair(String actionID, String type, int value1, int value2) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("id", actionID);
			jsonObject.put("timestamp", System.currentTimeMillis());
			jsonObject.put("value1", value1);
			jsonObject.put("value2", value2);
			if (type != null) {
				jsonObject.put("type1", type);
			}
		} catch (JSONException e) {
			jsonObject = null;
			e.printStackTrace();
		}
		return jsonObject;
	}

	/**
	 * The fields are written into the caller's object itself, replacing any id, timestamp, value1
	 * or type1 it already held, and that same object is returned.
	 */
	static JSONObject buildJson(String actionID, String type, JSONObject body) {
		JSONObject jsonObject = body;
		try {
			jsonObject.put("id", actionID);
			jsonObject.put("timestamp", System.currentTimeMillis());
			jsonObject.put("value1", 1);
			if (type != null) {
				jsonObject.put("type1", type);
			}
		} catch (JSONException e) {
			jsonObject = null;
			e.printStackTrace();
		}
		return jsonObject;
	}

	/**
	 * Null events and events arriving while saving is switched off are discarded, not held.
	 * Example: the 16th queued event starts saveAsync with flush true; SaveThread copies the list
	 * in its constructor, so clearing it right after loses nothing.
	 */
	void enqueue(JSONObject body) {
		if ((body == null) || (!storage.isSaveEnabled())) {
			return;
		}
		buffer.add(body);
		if (buffer.size() >= 16) {
			storage.saveAsync(storage.getFolderName(), buffer, true);
			buffer.clear();
		}
	}

	/**
	 * Hands the remaining events to a background save that also requests an upload unless storage
	 * debug is on.
	 */
	public void flush() {
		flushBuffer(true, true);
	}

	/**
	 * With async false the caller's thread runs the synchronized StatisticStorage.save and waits
	 * for the file write; an empty buffer or disabled saving makes this a no-op.
	 */
	public void flushBuffer(boolean async, boolean flush) {
		if ((!storage.isSaveEnabled()) || (buffer == null) || (buffer.size() <= 0)) {
			return;
		}
		if (async) {
            storage.saveAsync(storage.getFolderName(), buffer, flush);
        } else {
            storage.save(storage.getFolderName(), buffer, flush);
        }
        buffer.clear();
	}

	private StatisticStorage storage = null;
	/**
	 * Raw list of pending JSONObjects, cleared after every hand-over to storage.
	 */
	private List buffer = new ArrayList();
}
