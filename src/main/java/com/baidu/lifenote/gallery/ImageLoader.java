/*
 * Shows images in ImageViews. A bitmap already in the memory cache, which is built with a
 * memory-size percent of 0.2, is set at once. Otherwise a LoadImageTask starts on a process-wide
 * thread pool while the view shows a placeholder. Each view keeps its current task through a weak
 * TaskReference under the loader_image_tag tag. A new load or a cache hit cancels the old task,
 * and a task delivers only while it is still the view's current one. The path and Uri overloads
 * wrap their input in a new ImageInfo.
 */
package com.baidu.lifenote.gallery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.baidu.lifenote.R;
import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.NoteLog;
import com.baidu.lifenote.util.ImageCache;
import com.baidu.lifenote.util.ImageCacheParams;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ImageLoader
{
    private static final int CPU_COUNT = Runtime.getRuntime()
            .availableProcessors();
    
    /**
     * Sized from the CPU count: 4 CPUs give 5 core threads and a maximum of 9.
     */
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    
    private static final ThreadFactory threadFactory = new ImageLoaderThreadFactory();
    
    /**
     * Shared by every ImageLoader. Threads beyond the core count are added only once 128 tasks are
     * queued. When the maximum is reached as well, a new load evicts the oldest queued one, which
     * then never runs, so its view keeps the placeholder. Idle extra threads end after 1 second.
     */
    private static final Executor executor = new ThreadPoolExecutor(
            CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, 1, TimeUnit.SECONDS,
            new LinkedBlockingQueue(128), threadFactory,
            new ThreadPoolExecutor.DiscardOldestPolicy());
    
    int maxWidth;
    
    int maxHeight;
    
    Context context;
    
    ImageCache cache;
    
    public ImageLoader(Context context)
    {
        this.context = context;
        ImageCacheParams params = new ImageCacheParams(context);
        params.setMemCacheSizePercent(context, 0.2f);
        cache = new ImageCache(params);
        
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The default decode bound is a 200 dp square: density 2.0 gives 400 by 400 pixels.
        // LoadImageTask reads these fields when decoding.
        maxWidth = (int)(200 * metrics.density);
        maxHeight = maxWidth;
    }
    
    public void clearCache()
    {
        cache.clearCache();
        // After this the loader has no cache. Tasks still running skip caching and delivering,
        // because deliverBitmap checks for a null cache.
        cache = null;
    }
    
    public void setMaxSize(int maxWidth, int maxHeight)
    {
        // Non-positive sizes are ignored and the previous bounds stay.
        if (maxWidth > 0 && maxHeight > 0)
        {
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
        }
    }
    
    public void displayImage(String path, ImageView view)
    {
        // A path-only load: position 0, placeholder -1 (which clears the view while loading) and
        // no callback.
        displayImageInternal(path, null, 0, view, -1, null);
    }
    
    public void displayImage(Uri uri, int position, ImageView view, int placeholderId)
    {
        displayImageInternal(null, uri, position, view, placeholderId, null);
    }
    
    private void displayImageInternal(String path, Uri uri, int position,
            ImageView view, int placeholderId, LoadCallback callback)
    {
        displayImage(new ImageInfo(path, uri, position), view, placeholderId, callback);
    }
    
    public void displayImage(ImageInfo info, ImageView view, LoadCallback callback)
    {
        displayImage(info, view, -1, callback);
    }
    
    public void displayImage(ImageInfo info, ImageView view, int placeholderId,
            LoadCallback callback)
    {
        if (Config.enabled)
        {
            NoteLog.debug("ImageLoader", "displayImage");
        }
        
        // The key comes from ImageInfo.toKey, the same key LoadImageTask uses when it caches the
        // decoded bitmap.
        Bitmap bitmap = cache.getBitmap(info.toKey());
        if (bitmap != null)
        {
            if (Config.enabled)
            {
                NoteLog.debug("ImageLoader", "displayImage from cache");
            }
            
            // Cancelling and clearing the tag stop a slower task started earlier for this view
            // from overwriting the cached bitmap: its delivery check then finds no current task.
            cancelLoading(view);
            view.setTag(R.id.loader_image_tag, null);
            view.setImageBitmap(bitmap);
            if (callback != null)
            {
                callback.onLoaded();
            }
        }
        else
        {
            loadBitmap(info, view, placeholderId, callback);
        }
    }
    
    @SuppressLint("NewApi")
    private void loadBitmap(ImageInfo info, ImageView view, int placeholderId,
            LoadCallback callback)
    {
        // Returns false only when the view is already loading an equal ImageInfo. In that case the
        // running task is left to finish and nothing new starts.
        if (cancelPotentialLoad(info, view))
        {
            final LoadImageTask task = new LoadImageTask(this, view,
                    callback);
            
            // The tag is set before execution so that deliverBitmap's identity check can match
            // this task.
            view.setTag(R.id.loader_image_tag, new TaskReference(task));
            
            // Any non-positive id clears the view, so a recycled view does not show its previous
            // picture while loading.
            if (placeholderId > 0)
            {
                view.setImageResource(placeholderId);
            }
            else
            {
                view.setImageDrawable(null);
            }
            
            // API 11 and above run on the shared pool, and older releases use AsyncTask's default
            // execute. Any exception from execute is printed only when Config.enabled, and the
            // placeholder stays shown.
            if (Build.VERSION.SDK_INT >= 11)
            {
                task.executeOnExecutor(executor, info);
            }
            else
            {
                try
                {
                    task.execute(info);
                }
                catch (Exception e)
                {
                    if (Config.enabled)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    
    public static boolean cancelLoading(ImageView view)
    {
        // Cancels an unfinished task for the view. Cancelled AsyncTasks skip onPostExecute, so
        // they never deliver. The result is always true.
        LoadImageTask task = getLoadingTask(view);
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED)
        {
            task.cancel(true);
        }
        return true;
    }
    
    public static boolean cancelPotentialLoad(ImageInfo info, ImageView view)
    {
        LoadImageTask task = getLoadingTask(view);
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED)
        {
            // An unfinished task for an equal request is kept. Any other unfinished task is
            // cancelled so its result cannot land on this view.
            if (task.info != null && task.info.equals(info))
            {
                return false;
            }
            task.cancel(true);
        }
        return true;
    }
    
    static LoadImageTask getLoadingTask(ImageView view)
    {
        // Returns null for a null view, a missing or different tag, or a task that was already
        // garbage-collected.
        if (view != null)
        {
            Object tag = view.getTag(R.id.loader_image_tag);
            if (tag instanceof TaskReference)
            {
                TaskReference reference = (TaskReference)tag;
                return reference.getTask();
            }
        }
        return null;
    }
}
