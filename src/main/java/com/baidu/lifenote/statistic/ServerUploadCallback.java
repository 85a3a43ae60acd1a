package com.baidu.lifenote.statistic;

import android.content.Context;

import com.baidu.lifenote.common.AppInfoUtil;
import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.FileUtil;
import com.baidu.lifenote.common.NoteLog;
import com.baidu.lifenote.common.StringUtils;
import com.baidu.lifenote.util.ServerConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts the saved statistics file (the encrypted batch array written by StatisticStorage) to the
 * statistics URL of ServerConfig. The file is emptied only when the server answers 200, so a
 * refused upload keeps the events for the next one.
 */
public class ServerUploadCallback implements UploadCallback {

    private static final String TAG = "ServerUploadCallback";

    private final Context context;

    public ServerUploadCallback(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Only while uploads and the user experience project are on, and the file holds a batch.
     */
    @Override
    public boolean canUpload(String path, boolean isHitCache) {
        StatisticStorage storage = StatisticStorage.getInstance(context);
        File file = new File(path);
        return storage.isUploadEnabled() && storage.isUserExpEnabled() && file.length() > 0;
    }

    /**
     * Holds the storage lock for the whole upload, so no batch is saved between sending the file
     * and emptying it.
     */
    @Override
    public boolean upload(String path, String logId) {
        StatisticStorage storage = StatisticStorage.getInstance(context);
        synchronized (storage) {
            HttpURLConnection connection = null;
            try {
                byte[] data = FileUtil.readBytes(path);
                if (data.length == 0) {
                    return false;
                }
                String url = ServerConfig.getInstance(context).getStatisticsUrl();
                if (logId != null) {
                    url = url + "?logid=" + StringUtils.urlEncode(logId);
                }
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                connection.setRequestProperty("x-lifenote-ua", AppInfoUtil.getDeviceInfo(context));
                connection.setFixedLengthStreamingMode(data.length);
                OutputStream out = connection.getOutputStream();
                out.write(data);
                out.close();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                // sent: empty the file
                new FileOutputStream(path).close();
                return true;
            } catch (IOException e) {
                if (Config.enabled) {
                    NoteLog.error(TAG, "upload failed: " + e);
                }
                return false;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}
