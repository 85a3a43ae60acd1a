/*
 * Decodes one ImageInfo into a bitmap off the UI thread. The bitmap is bounded by the loader's
 * maxWidth and maxHeight and rotated by the info's position plus any EXIF rotation. Back on the UI
 * thread, it is cached and set on the view. The view is held weakly, and the bitmap is set only if
 * the view's loader tag still names this task, so a recycled view shows only its latest request.
 * An optional LoadCallback is kept in the view's loader_image_tag_listener tag and runs after the
 * bitmap is set.
 */
package com.baidu.lifenote.gallery;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.baidu.lifenote.R;
import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.ImageUtil;
import com.baidu.lifenote.common.NoteLog;
import com.baidu.lifenote.type.Resource.ResourceType;
import com.baidu.lifenote.ui.helper.ResourceManager;

import java.lang.ref.WeakReference;

class LoadImageTask extends AsyncTask<ImageInfo, Void, Bitmap>
{
    ImageInfo info;
    
    private final WeakReference imageViewRef;
    
    final ImageLoader loader;
    
    public LoadImageTask(ImageLoader loader, ImageView imageView,
            LoadCallback callback)
    {
        super();
        this.loader = loader;
        // Held weakly so a pending task does not keep a discarded view alive.
        imageViewRef = new WeakReference(imageView);
        if (callback != null)
        {
            // A null callback leaves this tag as it was.
            imageView.setTag(R.id.loader_image_tag_listener, callback);
        }
    }
    
    @Override
    protected Bitmap doInBackground(ImageInfo... params)
    {
        return decodeImage(params);
    }
    
    @Override
    protected void onPostExecute(Bitmap bitmap)
    {
        deliverBitmap(bitmap);
    }
    
    protected Bitmap decodeImage(ImageInfo... params)
    {
        // info is set only once the task runs in the background. Until then, cancelPotentialLoad
        // finds null and treats an equal request as a different one.
        this.info = params[0];
        int degrees = this.info.position;
        
        if (info.path != null)
        {
            degrees += ImageUtil.getExifRotation(info.path);
        }
        else if (info.uri != null)
        {
            Uri uri = info.uri;
            if (uri.getScheme().equals("file"))
            {
                degrees += ImageUtil.getExifRotation(info.uri.getPath());
            }
        }
        // Position 270 with EXIF 180 gives 450, reduced here to 90. Only path images and file URIs
        // add an EXIF rotation.
        degrees = degrees % 360;
        
        Bitmap bitmap = null;
        try
        {
            Uri uri = this.info.uri;
            if (uri != null)
            {
                bitmap = ImageUtil.decodeSampledUri(loader.context, uri, loader.maxWidth, loader.maxHeight,
                        degrees);
                
                // A retry for content URIs with at least four path segments. Segments a/123/b/456
                // give note id "123" and resource id "456". fetchResource is asked for the image,
                // and decoding is then tried once more.
                if (bitmap == null && uri.toString()
                        .startsWith("content://")
                        && uri.getPathSegments().size() >= 4)
                {
                    // notes resource
                    String noteId = uri.getPathSegments()
                            .get(1);
                    String resId = uri.getPathSegments()
                            .get(3);
                    
                    ResourceManager manager = new ResourceManager(loader.context);
                    manager.fetchResource(noteId, resId, ResourceType.IMAGE.ordinal());
                    
                    // open resource again
                    bitmap = ImageUtil.decodeSampledUri(loader.context,
                            uri, loader.maxWidth, loader.maxHeight, degrees);
                }
            }
            else
            {
                bitmap = ImageUtil.decodeSampledFile(info.path, loader.maxWidth, loader.maxHeight,
                        degrees);
            }
            
            if (Config.enabled)
            {
                if (bitmap != null)
                {
                    NoteLog.debug("ImageLoader", "doInBackground width = "
                            + bitmap.getWidth() + ", height = "
                            + bitmap.getHeight());
                }
                else
                {
                    NoteLog.debug("ImageLoader", "doInBackground bitmap == null");
                }
            }
        }
        catch (OutOfMemoryError e)
        {
            if (Config.enabled)
            {
                NoteLog.error("ImageLoader", "OutOfMemoryError ");
            }
            
            // On OutOfMemoryError the bitmap is dropped and a collection is requested, so the task
            // returns null and nothing is delivered.
            if (bitmap != null && !bitmap.isRecycled())
            {
                bitmap.recycle();
                bitmap = null;
            }
            System.gc();
        }
        
        return bitmap;
    }
    
    protected void deliverBitmap(Bitmap value)
    {
        // Nothing happens for a null bitmap or after clearCache has nulled the cache. The bitmap
        // is cached before the view check, so a later request with the same key hits the cache
        // even if this view has moved on.
        if (value != null && loader.cache != null)
        {
            loader.cache.addBitmapToCache(info.toKey(), value);
            if (imageViewRef != null)
            {
                ImageView imageView = (ImageView)imageViewRef.get();
                // The identity check drops results for views that were recycled, cleared by a
                // cache hit, or given a newer task.
                if (imageView != null && this == ImageLoader.getLoadingTask(imageView))
                {
                    imageView.setImageBitmap(value);
                    
                    Object tag = imageView.getTag(R.id.loader_image_tag_listener);
                    if (tag instanceof LoadCallback)
                    {
                        LoadCallback callback = (LoadCallback)tag;
                        callback.onLoaded();
                    }
                }
            }
        }
    }
}
