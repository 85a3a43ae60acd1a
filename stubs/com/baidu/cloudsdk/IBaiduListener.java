/*
 * Stand-in for the outside social-share library (com.baidu.cloudsdk), written from this project's
 * calls: the listener that hears how a share ended.
 */
package com.baidu.cloudsdk;

import org.json.JSONArray;
import org.json.JSONObject;

public interface IBaiduListener {

    void onComplete();

    void onComplete(JSONObject result);

    void onComplete(JSONArray result);

    void onError(BaiduException error);

    void onCancel();
}
