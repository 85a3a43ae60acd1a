/*
 * Serializable description of one download: source url, target path, expected md5 and size, plus
 * two flags.
 */
package com.baidu.lifenote.task;

import java.io.Serializable;

public class DownloadInfo implements Serializable {
    public String   url;

    public String   path;

    public String   md5;

    public int      size;

    public boolean  wifiOnly     = false;

    public boolean  autoStart    = true;
}
