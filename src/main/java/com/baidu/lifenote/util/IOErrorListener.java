/*
 * Callback for file I/O failures; SafeFileWriter passes 0 for create, 2 for write and 3 for close
 * errors.
 */
package com.baidu.lifenote.util;

/**
 * @ClassName:IOErrorListener
 * @Description:文件操作异常监听接口
 */
public interface IOErrorListener {
    public void onIOError(Exception e, int errorType);
}
