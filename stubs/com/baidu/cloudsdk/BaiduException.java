/*
 * Stand-in for the outside social-share library (com.baidu.cloudsdk): the error a share reports.
 */
package com.baidu.cloudsdk;

public class BaiduException extends Exception {

    private static final long serialVersionUID = 1L;

    public BaiduException(String message) {
        super(message);
    }

    public BaiduException(String message, Throwable cause) {
        super(message, cause);
    }
}
