package com.baidu.lifenote.statistic;

/**
 * 创建一个线程上传文件
 */
class UploadThread extends Thread {
    private String path;
    /**
     * Passed on as the log id and may be null.
     */
    private String tag;

    final StatisticsUploader owner;

    /**
     * 构造函数
     * @param owner 调用者
     * @param path 待上传的路径
     * @param tag 日志号，可为null
     */
    public UploadThread(StatisticsUploader owner, String path, String tag) {
        super();
        this.owner = owner;
        this.path = path;
        this.tag = tag;
    }

    @Override
    public void run() {
        // Runs the upload on this thread. sendAndRecord clears the in-progress flag when it
        // finishes.
        owner.sendAndRecord(path, tag);
    }
}
