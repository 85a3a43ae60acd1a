/*
 * Process-wide cache that hands out item lists by key and loads template icons from assets.
 * getDataSource builds a TemplateDataSource once per name and reuses it, while getDraftTemplate
 * rebuilds a DraftTemplate on every call. Both share one map, so a draft id equal to a template
 * name replaces that entry.
 */
package com.baidu.lifenote.template.items;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.NoteLog;
import com.baidu.lifenote.common.StringUtils;
import com.baidu.lifenote.helper.Draft;

import java.io.InputStream;
import java.util.HashMap;

public class TemplateCache {
	public static final String TAG = TemplateCache.class.getSimpleName();
    private static TemplateCache instance = null;

    private Context context;
    private HashMap cache;

    /**
     * Created lazily on the first call. The application context is stored, so the singleton never
     * keeps a reference to the context passed in.
     */
    public static TemplateCache getInstance(Context context) {
        if (instance == null) {
            instance = new TemplateCache(context.getApplicationContext());
        }
        return instance;
    }

    private TemplateCache(Context context) {
        this.context = context;
        this.cache = new HashMap(8);
    }

    /**
     * 根据标签名字以及模板名字，缓存TemplateDataSource对象
     * 
     * @param name
     *            要缓存labeltemplate的对象名字
     * @return 根据参数的名字返回相应的TemplateList
     */
    public ItemSource getDataSource(String name) {
        ItemSource source = null;
        // A null name returns null without touching the cache. On a miss, the TemplateDataSource
        // constructor parses its XML before returning, so the cached list is already full.
        if (name != null) {
            source = (ItemSource) cache.get(name);
            if (source == null) {
                source = new TemplateDataSource(context, name);
                if (source != null) {
                    cache.put(name, source);
                }
            }
        }

        return source;
    }

    /**
     * 根据草稿以及Xml data source的ID， 获取草稿对象
     * 
     * @param draft
     *            此草稿里面查拾取的草稿
     * @param id
     *            此XML data source的ID, 拾取草稿里面对应的标签信息
     * @return 根据参数拾取对应的图片或语音
     */

    public ItemSource getDraftTemplate(Draft draft, String id) {
        ItemSource source = null;
        if (draft != null && id != null) {
        	// The old entry is dropped so a draft list is never reused; each call reads the
        	// draft's current resources.
        	ItemSource old = (ItemSource) cache.get(id);
        	if (old != null) {
        		cache.remove(id);
        	}
        	
            source = new DraftTemplate(context, draft, id);
            if (source != null) {
                cache.put(id, source);
            }
        }

        return source;
    }

    /**
     * 根据路径获取 Bitmap
     * 
     * @param path
     *            源图片的路径(assets下面的图片相对路径)
     * @return 返回路径对应图片的bitmap如果没有找到, 返回null
     */
    public Bitmap loadBitmap(String path) {
        Bitmap bitmap = null;

        if (!StringUtils.isBlank(path)) {
            InputStream is = null;
            // The extension is added only when missing: "icons/sun" becomes "icons/sun.png" and
            // "sun.png" stays as is, but "sun.jpg" becomes "sun.jpg.png".
            if (!path.endsWith(".png")) {
                path += ".png";
            }

            // A missing asset, a decode failure and running out of memory are all swallowed, so
            // the caller only ever sees a null bitmap.
            try {
                is = context.getAssets().open(path);

                BitmapFactory.Options opts = new BitmapFactory.Options();
                // Treating the asset as 240 dpi makes BitmapFactory scale it to the screen
                // density, so a 100-pixel-wide image decodes 200 pixels wide on a 480 dpi screen.
                opts.inDensity = 240;
                opts.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
                bitmap = BitmapFactory.decodeStream(is, null, opts);
            } catch (Exception e) {
            } catch (OutOfMemoryError e) {
            } finally {
                try {
                    if (is != null)
                        is.close();
                } catch (Exception e) {
                    if (Config.enabled) {
                        NoteLog.error(TAG, "Error: getBitmap close failed!!");
                    }
                }
            }
        }
        return bitmap;
    }
}
