/*
 * Shows list rows from a shared LruCache and fills cache misses by loading them later. getView
 * asks the subclass for a key, and on a miss it posts a what=0 message with the position to
 * asyncHandler. handleMessage answers that message by calling loadResource, caching a non-null
 * result and posting what=1 to the local handler. On what=1 the subclass sees the result in
 * onResourceLoaded, and the list is refreshed when the subclass does not claim it. All cache reads
 * and writes synchronize on one lock, because loads store into the cache while getView reads from
 * it.
 */
package com.baidu.lifenote.ui.adapter;

import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.baidu.lifenote.common.AsyncMessageHandler;
import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.NoteLog;

/**
 * 异步加载缓存的Adapter
 */
public abstract class AsyncCacheAdapter extends BaseAdapter implements Handler.Callback {
    protected static final String TAG = AsyncCacheAdapter.class.getSimpleName();

    /**
     * Built with this as its callback on the constructing thread's looper; it carries what=1
     * results back to handleMessage.
     */
    private Handler handler = new Handler(this);
    private AsyncMessageHandler asyncHandler = new AsyncMessageHandler(this);
    private Object lock = new Object();
    /**
     * May be null, in which case every lookup misses, nothing is stored, and every getView posts a
     * load.
     */
    private LruCache cache;

    protected AsyncCacheAdapter(LruCache cache) {
        this.cache = cache;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        Object key = getKey(position);
        Object resource = getCache(key);

        if (Config.enabled) {
            NoteLog.verbose(TAG, "getView convertView = " + convertView + " | key = " + key + " | resource = " + resource
                    + " | position = " + position);
        }

        // Each getView on a missing key posts another load, so a row drawn twice before its load
        // finishes is loaded twice.
        if (resource == null) {
            asyncHandler.obtainMessage(0, position, 0).sendToTarget();
        }

        // The subclass binds even on a miss, with a null resource, and must draw a placeholder for
        // that case.
        return bindView(position, convertView, parent, resource);
    }

    /**
     * A null resource removes the key instead of storing it. The method returns the previous
     * value, or null when the key or the cache is null.
     */
    public Object putCache(Object key, Object resource) {
        Object value = null;
        synchronized (lock) {
            if (cache != null && key != null) {
                if (resource == null) {
                    value = cache.remove(key);
                } else {
                    value = cache.put(key, resource);
                }
            }
        }

        return value;
    }

    public Object getCache(Object key) {
        Object cacheItem = null;

        synchronized (lock) {
            if (cache != null && key != null) {
                cacheItem = cache.get(key);
            }
        }

        return cacheItem;
    }

    public void clearCache() {
        synchronized (lock) {
            if (cache != null) {
                cache.evictAll();
            }
        }
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        asyncHandler.removeCallbacksAndMessages(null);
        clearCache();
    }

    // implements <Handler.Callback>

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
        case 0:
            int position = msg.arg1;
            int count = getCount();

            Object data = null;

            // The list can shrink between posting and handling, so out-of-range positions skip
            // loading and report null data.
            if (position >= 0 && position < count) {
                data = loadResource(position);
                if (data != null) {
                    putCache(getKey(position), data);
                }
            }

            // The result is posted even when it is null, so onResourceLoaded is called once for
            // every handled load.
            handler.obtainMessage(1, position, 0, data).sendToTarget();
            break;

        case 1:
            position = msg.arg1;

            data = null;
            if (msg.obj != null) {
                data = msg.obj;
            }
            if (Config.enabled) {
                NoteLog.debug(TAG, "loaded resource = " + data + " | position = " + position);
            }

            // A true return means the subclass updated the row itself. Otherwise a non-null result
            // triggers notifyDataSetChanged, and the next getView finds it in the cache.
            if (!onResourceLoaded(position, data)) {
                if (data != null) {
                    notifyDataSetChanged();
                }
            }
            break;
        }

        return true;
    }

    protected abstract Object loadResource(int position);

    /**
     * cache is the cached resource for the row's key, or null on a miss.
     */
    protected abstract View bindView(int position, View convertView, ViewGroup parent, Object cache);

    protected abstract boolean onResourceLoaded(int position, Object data);

    /**
     * Keys must be non-null to be cached, because putCache and getCache ignore null keys.
     */
    protected abstract Object getKey(int position);

}
