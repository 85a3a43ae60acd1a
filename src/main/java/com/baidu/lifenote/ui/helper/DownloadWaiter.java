/*
 * Registered as a DownloadListener so that threads waiting on the manager's downloadLock wake when
 * one specific resource finishes. Both callbacks match on URL and local path and then call
 * notifyAll, so success and failure wake waiters alike. The key is ignored and other resources are
 * filtered out.
 */
package com.baidu.lifenote.ui.helper;

/**
 * 该类用于同步下载的实现，用于需要等待资源下载完成再执行的代码块。
 */
class DownloadWaiter implements DownloadListener{
    final ResourceManager manager;
    final String resourceUrl;
    final String localPath;

    DownloadWaiter(ResourceManager manager, String url, String localPath) {
        this.manager = manager;
        this.resourceUrl = url;
        this.localPath = localPath;
    }

    @Override
    public void OnDownloadResource(String url, String localPath, int key) {
        if (resourceUrl.equals(url) && this.localPath.equals(localPath)) {
            synchronized (manager.downloadLock) {
                manager.downloadLock.notifyAll();
            }
        }
    }

    @Override
    public void OnDownloadError(String url, String localPath, int key) {
        if (resourceUrl.equals(url) && this.localPath.equals(localPath)) {
            synchronized (manager.downloadLock) {
                manager.downloadLock.notifyAll();
            }
        }
    }
}
