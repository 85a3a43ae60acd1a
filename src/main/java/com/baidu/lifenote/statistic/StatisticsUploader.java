/*
 * Process-wide uploader that asks a caller-supplied UploadCallback whether the statistics folder
 * under the temp directory should be sent. It then sends it on the calling thread or on an
 * UploadThread. The statistic storage's debug-enabled flag is raised before sending and lowered in
 * sendAndRecord, so calls arriving while it is raised do nothing. A successful send records the
 * upload time in the statistic prefs.
 */
package com.baidu.lifenote.statistic;

import android.content.Context;

import com.baidu.lifenote.common.FileUtil;

import java.io.File;

/**
 * 上传统计类型
 */
public class StatisticsUploader {

    private Context context = null;

    private UploadCallback callback = null;

    private StatisticsUploader(Context context) {
        // Only the application context is kept, so the singleton does not hold the caller's
        // context.
        this.context = context.getApplicationContext();
    }

    private static volatile StatisticsUploader instance = null;

    /**
     * 获取上传实例
     * @param context 应用上下文
     * @return 统计数据上传实例
     */
    public static StatisticsUploader getInstance(Context context) {

        if (instance == null) {
            instance = new StatisticsUploader(context);
        }

        return instance;

    }

    /**
     * 设置回调
     * @param callback 回调
     */
    public void setCallback(UploadCallback callback) {
        this.callback = callback;
    }

    /**
     * 在后台线程上传统计数据
     * 上传成功后记录上传时间
     * @param isHitCache 传给回调的标志
     */
    public void upload(boolean isHitCache) {

        uploadWithOptions(isHitCache, false);


    }

    /**
     * 上传信息，带有选项
     * @param isHitCache 传给回调的标志
     * @param sync 是否同步
     */
    public void uploadWithOptions(boolean isHitCache, boolean sync) {

        doUpload(isHitCache, sync, null);

    }

    /**
     * 上传操作
     * @param isHitCache 传给回调的标志
     * @param sync 是否同步上传
     * @param logId 日志号
     */
    public void doUpload(boolean isHitCache, boolean sync, String logId) {

        String fileFolder = StatisticStorage.getInstance(context).getFolderName();
        StringBuilder path = new StringBuilder(FileUtil.getTmpDir());
        path.append(File.separator).append(fileFolder);

        // Without a callback, or when canUpload refuses, nothing is sent and the flag is
        // untouched.
        if (callback != null && callback.canUpload(path.toString(), isHitCache)) {
            // 开关，防止重复去发数据
            StatisticStorage storage = StatisticStorage.getInstance(context);
            if (!storage.getDebugEnabled()) {
                storage.setDebugEnabled(true);

                if (sync) {
                    sendAndRecord(path.toString(), logId);
                } else {
                    UploadThread thread = new UploadThread(this, path.toString(), logId);
                    thread.start();
                }
            }
        }
    }

    void sendAndRecord(String path, String logId) {

        if (callback != null) {
            if (callback.upload(path, logId)) {
                StatisticPrefs.getInstance(context).putLong("staticstic_last_upload_time", System.currentTimeMillis());
                StatisticPrefs.getInstance(context).remove("staticstic_save_start_time");
            }
        }
        // Lowered whatever the outcome, so a failed send does not block later uploads.
        StatisticStorage.getInstance(context).setDebugEnabled(false);
    }

}
