/*
 * LRU bitmap cache whose entries are weighed by their byte size from ImageUtil. maxSize, which
 * ImageCache passes as memCacheSize, is therefore a byte budget, not an entry count.
 */
package com.baidu.lifenote.util;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.baidu.lifenote.common.ImageUtil;

class MemoryCache extends LruCache {
    final ImageCache owner;

    MemoryCache(ImageCache owner, int maxSize) {
        super(maxSize);
        this.owner = owner;
    }

    @Override
    protected int sizeOf(Object key, Object value) {
        return getBitmapSize((String)key, (Bitmap)value);
    }

    protected int getBitmapSize(String key, Bitmap bitmap) {
        return ImageUtil.getBitmapByteSize(bitmap);
    }

}
