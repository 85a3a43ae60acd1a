/*
 * Settings for ImageCache: the disk cache directory and byte limit, the compression used for disk
 * writes, and the memory cache size and switches. The constructor points the disk cache at an
 * "images" directory under StorageUtils.getCacheDirectory() and sizes the memory cache at 15% of
 * the memory class. Disk caching is off by default.
 */
package com.baidu.lifenote.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.baidu.lifenote.common.AppInfoUtil;

import java.io.File;

public class ImageCacheParams {
    public File diskCacheDir;
    public int diskCacheSize = 10 * 1024 * 1024;
    public Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
    public int compressQuality = 75;
    public int memCacheSize;
    public boolean memCacheEnabled = true;
    public boolean diskCacheEnabled = false;
    public boolean initDiskCacheOnCreate = false;

    public ImageCacheParams(Context context) {
        setDiskCacheDir(context, getDiskCacheDir("images"));
    }

    private ImageCacheParams setDiskCacheDir(Context context, File diskCacheDir) {
        setMemCacheSizePercent(context, 0.15f);
        this.diskCacheDir = diskCacheDir;
        return this;
    }

    public ImageCacheParams setMemCacheSizePercent(Context context, float percent) {
        if (percent < 0.05f || percent > 0.8f) {
            throw new IllegalArgumentException("setMemCacheSizePercent - percent must be "
                    + "between 0.05 and 0.8 (inclusive) ");
        }
        // If AppInfoUtil.getMemoryClassMb returns 64, a percent of 0.15 gives about 10,066,330
        // bytes.
        memCacheSize = Math.round(percent * AppInfoUtil.getMemoryClassMb(context) * 1024 * 1024);

        return this;
    }

    private static File getDiskCacheDir(String uniqueName) {
        return new File(StorageUtils.getCacheDirectory() + File.separator + uniqueName);
    }
}
