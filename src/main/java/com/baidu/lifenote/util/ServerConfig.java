package com.baidu.lifenote.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.baidu.lifenote.client.SyncConfig;
import com.baidu.lifenote.common.AppInfoUtil;
import com.baidu.lifenote.common.FileUtil;
import com.baidu.lifenote.common.NoteLog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Points every server the app talks to at one base URL, the PreferenceStore setting
 * "server_base_url" (default http://127.0.0.1:8080, this machine). Each server is a fixed path
 * under that base.
 */
public final class ServerConfig {

    public static final String KEY_BASE_URL = "server_base_url";
    public static final String DEFAULT_BASE_URL = "http://127.0.0.1:8080";

    private static ServerConfig instance = null;
    private final Context context;
    /** Values fetched by startSync from getConfigUrl(). */
    private final SharedPreferences fetched;

    private ServerConfig(Context context) {
        this.context = context.getApplicationContext();
        fetched = this.context.getSharedPreferences("ServerConfig", Context.MODE_PRIVATE);
    }

    public static synchronized ServerConfig getInstance(Context context) {
        if (instance == null) {
            instance = new ServerConfig(context);
        }
        return instance;
    }

    public String getBaseUrl() {
        return PreferenceStore.getInstance(context).getString(KEY_BASE_URL, DEFAULT_BASE_URL);
    }

    /** Activation ping (task/ActivateHandler, key "activate_url"). */
    public String getActivateUrl() {
        return getBaseUrl() + "/activate";
    }

    /** Speech recognition (service/VoiceService, key "voice_input_url"). */
    public String getVoiceInputUrl() {
        return getBaseUrl() + "/echo.fcgi";
    }

    /** Weather and air quality query (task/AladdinHandler); the caller appends "?format=json&...". */
    public String getWeatherUrl() {
        return getBaseUrl() + "/api.php";
    }

    /** "My article" banner JSON (task/WebPublishedTask). */
    public String getWebPublishedUrl() {
        return getBaseUrl() + "/bcs/web_published.json";
    }

    /** Feedback page (BrowserActivity); the caller appends "?channel=...". */
    public String getFeedbackUrl() {
        return getBaseUrl() + "/feedback.php";
    }

    /** Q&A page (BrowserActivity). */
    public String getQaUrl() {
        return getBaseUrl() + "/qa.php";
    }

    /** Privacy statement (AboutActivity). */
    public String getPrivacyUrl() {
        return getBaseUrl() + "/privacy.html";
    }

    /** Update description (com.baidu.clientupdate stand-in). */
    public String getUpdateUrl() {
        return getBaseUrl() + "/update";
    }

    /** Statistics batches (statistic/ServerUploadCallback), POST. */
    public String getStatisticsUrl() {
        return getBaseUrl() + "/statistics";
    }

    /** Contact list (util/ContactListUploader), POST. */
    public String getContactsUrl() {
        return getBaseUrl() + "/contacts";
    }

    /** Sync store root (com.baidu.bsfs stand-in); files under "/file", records under "/database". */
    public String getSyncUrl() {
        return getBaseUrl() + "/bsfs";
    }

    /** Server-side settings fetched by startSync. */
    public String getConfigUrl() {
        return getBaseUrl() + "/config";
    }

    /**
     * A value fetched by startSync wins; otherwise the known keys follow the base URL and any
     * other key gives the default.
     */
    public String getString(String key, String defaultValue) {
        String value = fetched.getString(key, null);
        if (value != null) {
            return value;
        }
        if ("activate_url".equals(key)) {
            return getActivateUrl();
        }
        if ("voice_input_url".equals(key)) {
            return getVoiceInputUrl();
        }
        return defaultValue;
    }

    /**
     * Fetches the server-side settings (key=value lines, see ConfigFile) in the background and
     * keeps them for getString.
     */
    public void startSync() {
        // the update check (com.baidu.clientupdate) asks the URL kept in its own preferences
        context.getSharedPreferences("clientupdate", Context.MODE_PRIVATE).edit()
                .putString("update_url", getUpdateUrl()).commit();
        new Thread(new Runnable() {
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(getConfigUrl()).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return;
                    }
                    InputStream in = connection.getInputStream();
                    ConfigFile config = new ConfigFile();
                    config.load(in);
                    in.close();
                    SharedPreferences.Editor editor = fetched.edit();
                    for (String key : config.keys()) {
                        editor.putString(key, config.getString(key, null));
                    }
                    editor.commit();
                } catch (Exception e) {
                    NoteLog.warn("ServerConfig", "config fetch failed: " + e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }, "ServerConfig").start();
    }

    /** The user's files (notes/, config/) against the sync store's "/file" part. */
    public SyncConfig getFileClientConfig() {
        SyncConfig config = newClientConfig();
        config.setLocalStorage(FileUtil.getCacheRoot());
        config.setRemoteStorage(getSyncUrl() + "/file");
        config.setDescJson("{\"name\":\"file\"}");
        // note files and the profile; drafts and the tmp folder stay on the device
        config.setInclude(new String[] { "notes/*", "config/*" });
        config.setExcept(new String[] { "notes/*/draft" });
        return config;
    }

    /** The user's records (the note database) against the sync store's "/database" part. */
    public SyncConfig getDatabaseClientConfig() {
        SyncConfig config = newClientConfig();
        config.setLocalStorage(StorageUtils.getDatabasePath(context));
        config.setRemoteStorage(getSyncUrl() + "/database");
        config.setDescJson("{\"name\":\"database\"}");
        // the synced tables (tb_notes, tb_notescontents, tb_resources, tb_tags, tb_note_types)
        config.setInclude(new String[] { "tb_*" });
        return config;
    }

    private SyncConfig newClientConfig() {
        SyncConfig config = new SyncConfig();
        config.setUid(PreferenceStore.getInstance(context).getString("user_id", "unlogin"));
        config.setBduss(AccountUtil.getBduss());
        config.setDeviceId(AppInfoUtil.getCuid(context));
        config.putHttpHeader("x-lifenote-ua", AppInfoUtil.getDeviceInfo(context));
        return config;
    }
}
