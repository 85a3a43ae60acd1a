/*
 * Callbacks for one resource's download success or failure, identified by URL, path and key.
 */
package com.baidu.lifenote.ui.helper;

public interface DownloadListener {

    public void OnDownloadResource(String resourceUrl, String localPath, int key);

    public void OnDownloadError(String resourceUrl, String localPath, int key);
}
