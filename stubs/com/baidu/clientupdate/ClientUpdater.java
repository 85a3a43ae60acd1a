/*
 * Stand-in for the outside update-check library (com.baidu.clientupdate), written from this
 * project's calls. checkUpdate asks the update server on a background thread and hands the answer
 * to the callback (on that thread).
 *
 * The server's URL is the string preference "update_url" in the SharedPreferences file
 * "clientupdate" (UPDATE_PREFS / KEY_UPDATE_URL); the app's settings write it. The request is
 *   GET <url>?osname=..&typeid=..&from=..&pkgname=..&versioncode=..&versionname=..
 * and the answer a JSON object:
 *   {"clientupdate": {"status": "1", "vercode": "..", "downurl": "..", "size": "..",
 *                     "apkmd5": "..", "changelog": "..", "isforce": "0"}}
 * Recommended apps and search-box offers are not part of it: those callback arguments are null.
 */
package com.baidu.clientupdate;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.baidu.clientupdate.appinfo.AppSearchInfo;
import com.baidu.clientupdate.appinfo.ClientUpdateInfo;
import com.baidu.clientupdate.appinfo.RecommandAppInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ClientUpdater {

    public static final String UPDATE_PREFS = "clientupdate";

    public static final String KEY_UPDATE_URL = "update_url";

    private static ClientUpdater instance;

    private final Context context;

    private String osName;

    private String typeId;

    private String from;

    private ClientUpdater(Context context) {
        this.context = context;
    }

    public static synchronized ClientUpdater getInstance(Context context) {
        if (instance == null) {
            instance = new ClientUpdater(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
        }
        return instance;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void checkUpdate(final IClientUpdaterCallback callback) {
        final String url = context.getSharedPreferences(UPDATE_PREFS, Context.MODE_PRIVATE)
                .getString(KEY_UPDATE_URL, null);
        final String query = buildQuery(url);
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                check(query, callback);
            }
        }, "ClientUpdater");
        worker.start();
    }

    private String buildQuery(String url) {
        if (url == null || url.length() == 0) {
            return null;
        }
        Uri.Builder builder = Uri.parse(url).buildUpon();
        appendParam(builder, "osname", osName);
        appendParam(builder, "typeid", typeId);
        appendParam(builder, "from", from);
        appendParam(builder, "pkgname", context.getPackageName());
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            appendParam(builder, "versioncode", String.valueOf(info.versionCode));
            appendParam(builder, "versionname", info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // sent without the version
        }
        return builder.build().toString();
    }

    private static void appendParam(Uri.Builder builder, String name, String value) {
        if (value != null) {
            builder.appendQueryParameter(name, value);
        }
    }

    private static void check(String query, IClientUpdaterCallback callback) {
        if (query == null) {
            callback.onException(describe("exception", "no update URL is set"));
            return;
        }
        HttpURLConnection connection = null;
        JSONObject answer;
        try {
            connection = (HttpURLConnection) new URL(query).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                JSONObject error = new JSONObject();
                error.put("status", status);
                error.put("message", connection.getResponseMessage());
                callback.onError(error);
                return;
            }
            answer = new JSONObject(readAll(connection.getInputStream()));
        } catch (IOException e) {
            callback.onException(describe("exception", e.toString()));
            return;
        } catch (JSONException e) {
            callback.onException(describe("exception", e.toString()));
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        callback.onFetched(answer);
        JSONObject update = answer.optJSONObject("clientupdate");
        if (update == null) {
            callback.onException(describe("exception", "the answer has no clientupdate object"));
            return;
        }
        ClientUpdateInfo info = new ClientUpdateInfo();
        info.mStatus = update.optString("status", null);
        info.mVercode = update.optString("vercode", null);
        info.mDownurl = update.optString("downurl", null);
        info.mSize = update.optString("size", null);
        info.mApkMd5 = update.optString("apkmd5", null);
        info.mChangelog = update.optString("changelog", null);
        info.mIsForceUpdate = update.optString("isforce", "0");
        callback.onCompleted(info, (RecommandAppInfo) null, (AppSearchInfo) null);
    }

    private static JSONObject describe(String key, String text) {
        JSONObject json = new JSONObject();
        try {
            json.put(key, text);
        } catch (JSONException e) {
            // a string value always fits
        }
        return json;
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
