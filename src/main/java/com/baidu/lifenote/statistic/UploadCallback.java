package com.baidu.lifenote.statistic;

/**
 * 统计上传回调
 */
public interface UploadCallback {

    /**
     * 是否可以上传
     * @param path 上传的文件路径
     * @param isHitCache 调用方传入的标志
     * @return 是否可以上传，true：为可以上传，false：不可以上传
     */
    public boolean canUpload(String path, boolean isHitCache);

    /**
     * 上传
     * @param path 上传的文件路径
     * @param logId 日志号
     * @return 是否上传成功，true：上传成功，false：上传失败
     */
    public boolean upload(String path, String logId);
}
