/*
 * Stand-in for the outside update-check library (com.baidu.clientupdate), written from this
 * project's calls: hears the outcome of one check.
 */
package com.baidu.clientupdate;

import com.baidu.clientupdate.appinfo.AppSearchInfo;
import com.baidu.clientupdate.appinfo.ClientUpdateInfo;
import com.baidu.clientupdate.appinfo.RecommandAppInfo;

import org.json.JSONObject;

public interface IClientUpdaterCallback {

    /** The parsed answer; the stand-in's server has no recommendation parts, they are null. */
    void onCompleted(ClientUpdateInfo info, RecommandAppInfo recommand, AppSearchInfo search);

    /** The server answered with an error (not HTTP 200): {"status": code, "message": text}. */
    void onError(JSONObject error);

    /** The check failed (no URL, I/O, unreadable answer): {"exception": text}. */
    void onException(JSONObject exception);

    /** The raw answer, before it is parsed. */
    void onFetched(JSONObject answer);
}
