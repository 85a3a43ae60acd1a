/*
 * Loads tag definitions (name, icon, fill and ring colours) from an XML config and renders round
 * tag icons from them. A config file under the storage root is used when present, otherwise the
 * bundled asset. Parsing runs on a background thread started by reload, and that thread sets the
 * ready flag when it finishes. Every lookup goes through getClassifyMap, which makes the caller
 * poll until ready, so the first calls after construction or reload wait for parsing. Icons are
 * decoded from assets and drawn onto a coloured circle.
 */
package com.baidu.lifenote.ui.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;

import com.baidu.lifenote.R;
import com.baidu.lifenote.common.AppInfoUtil;
import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.NoteLog;
import com.baidu.lifenote.util.StorageUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 颜色值管理类
 */
public final class ClassifyManager {
    public static final String TAG = ClassifyManager.class.getSimpleName();
    /**
     * Density the icon assets are authored for; loadBitmap scales from this value to the screen
     * density.
     */
    private static int sourceDensity = 240;

    /**
     * Lazily created single instance that keeps the application context, not the caller's context.
     */
    public static ClassifyManager getInstance(final Context context) {
        if (instance == null) {
            instance = new ClassifyManager(context.getApplicationContext());
        }
        return instance;
    }

    private ClassifyManager(final Context context) {
        this.context = context;
        // The factory is made non-validating and namespace-unaware, with DOCTYPE processing off
        // and relaxed mode on, so loosely formed XML still parses. If creation fails, the failure
        // is only logged.
        try {
            ready = false;
            classifies = new ArrayList<Classify>();
            classifyMap = new LinkedHashMap<String, Classify>();
            parserFactory = XmlPullParserFactory.newInstance();
            parserFactory.setValidating(false);
            parserFactory.setNamespaceAware(false);
            parserFactory.setFeature(
                    "http://xmlpull.org/v1/doc/features.html#process-docdecl",
                    false);
            parserFactory.setFeature(
                    "http://xmlpull.org/v1/doc/features.html#relaxed", true);
        } catch (XmlPullParserException e) {
            if (Config.enabled)
                NoteLog.error(TAG, "Create XmlPullParserFactory Fialed!!");
        }
        // Starts the first background parse; readers block until the parse sets ready.
        reload();
    }

    /**
     * Blocks until loading finishes, then returns the entry whose id attribute equals name, or
     * null if there is none.
     */
    public Classify getClassify(final String name) {
        final Map<String, Classify> map = getClassifyMap();

        return map.get(name);
    }

    /**
     * Built once from the map in config order, minus four names that are kept out of the list, and
     * cached until reload clears it. While loading is still running, the empty check passes and
     * the call waits inside getClassifyMap.
     */
    public List<Classify> getClassifyList() {
        if (classifies.isEmpty()) {
            final Map<String, Classify> map = new LinkedHashMap<String, Classify>(
                    getClassifyMap());
            // 这些标签不包含在列表中
            map.remove("tt");
            map.remove("slim");
            map.remove("add");
            map.remove("heart");

            classifies = new ArrayList<Classify>(map.values());
        }
        return classifies;
    }

    /**
     * 重新读取配置文件并缓存
     */
    public void reload() {
        // Clearing the cached list makes getClassifyList rebuild it. ready is reset before the
        // thread starts so that readers wait for the fresh data.
        classifies.clear();
        classifyMap.clear();
        ready = false;
        new Thread(new ClassifyLoadTask(this), "Load Tag Asset").start();
    }

    /**
     * Polls every 50 ms until the loader thread sets ready. An interrupt is logged and the waiting
     * continues.
     */
    private Map<String, Classify> getClassifyMap() {
        while (!ready) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                if (Config.enabled) {
                    NoteLog.formattedError(TAG, "Error : waitUntilAssetAvailable", e);
                }
            }
        }

        return classifyMap;
    }

    /**
     * 读取配置文件配置color信息
     */
    final synchronized void parseConfig() {
        // 优先读取存储目录中的配置文件，不存在时读取assets
        BufferedReader reader = null;
        // Parsing fills a fresh map that is assigned to classifyMap only at the end. If reading
        // fails partway, the entries parsed up to that point are still assigned.
        final LinkedHashMap<String, Classify> map = new LinkedHashMap<String, Classify>();
        try {
            final File configFile = new File(getConfigPath());

            // A config file in the storage directory takes precedence over the bundled asset under
            // KEY_DIR_ROOT.
            if (configFile.exists()) {
                reader = new BufferedReader(new InputStreamReader(
                        new FileInputStream(configFile)), 1024);
            } else {
                String assetPath = KEY_DIR_ROOT + File.separator + TAG_CONF;
                final InputStream is = context.getAssets().open(assetPath);

                reader = new BufferedReader(new InputStreamReader(is), 1024);
            }

            XmlPullParser parser = createParser();
            parser.setInput(reader);
            int eventType = parser.getEventType();
            Classify classify;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String name = parser.getName();
                        // Element names match "item" case-insensitively, and other elements are
                        // skipped. Entries without an id are dropped. A repeated id replaces the
                        // earlier value but keeps the position of its first occurrence.
                        if (ITEM.equals(name.toLowerCase(Locale.getDefault()))) {
                            classify = parseClassify(parser);
                            if (classify != null && classify.getName() != null) {
                                map.put(classify.getName(), classify);
                            }
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }

            if (Config.enabled) {
                NoteLog.debug(TAG, map.toString());
            }
        } catch (Exception e) {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e1) {
                    if (Config.enabled) {
                        NoteLog.error(TAG, "Error:initNote close reader failed!!");
                    }
                }
                reader = null;
            }
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e1) {
                    if (Config.enabled) {
                        NoteLog.error(TAG, "Error:initNote close reader failed!!");
                    }
                }
            }
        }
        classifyMap = map;
    }

    /**
     * 从xml元素里解析出颜色值信息
     */
    private Classify parseClassify(XmlPullParser parser) {
        final Classify classify;
        // An element with no attributes yields null. Otherwise id, icon, inner and outer set the
        // name, icon URL, fill colour hex and ring colour hex; attribute names are matched
        // case-sensitively and unknown ones are ignored.
        final int count = parser.getAttributeCount();
        if (count <= 0) {
            classify = null;
        } else {
            classify = new Classify();
            for (int i = 0; i < count; ++i) {
                String attrName = parser.getAttributeName(i);
                String value = parser.getAttributeValue(i);

                if (ID.equals(attrName)) {
                    classify.setName(value);
                } else if (ICON.equals(attrName)) {
                    classify.setIconUrl(value);
                } else if (INNER.equals(attrName)) {
                    classify.setColorHex(value);
                } else if (OUTER.equals(attrName)) {
                    classify.setTextColorHex(value);
                }
            }
        }
        return classify;
    }

    /**
     * 创建tag的圆形图标
     */
    public Bitmap createCircleIcon(final String tag, final boolean bigSize,
            final boolean enabled) {
        // Icons always come from the 1080 size directory. An unknown tag or a missing icon yields
        // null.
        Bitmap bmp = loadBitmap(tag, KEY_DIR_SIZE);

        if (bmp == null) {
            return null;
        }

        Classify classify = getClassify(tag);
        if (classify == null) {
            return null;
        }

        // Sizes are in dp: a 56 circle with a 24 icon when big, and a 34 circle with an 18 icon
        // otherwise.
        int circleSize;
        if (bigSize) {
            circleSize = AppInfoUtil.dipToPx(context, 56);
        } else {
            circleSize = AppInfoUtil.dipToPx(context, 34);
        }
        int iconSize;
        if (bigSize) {
            iconSize = AppInfoUtil.dipToPx(context, 24);
        } else {
            iconSize = AppInfoUtil.dipToPx(context, 18);
        }
        // Centres the icon in the circle; for example, a 112 px circle with a 48 px icon gives pos
        // 32 and an icon rect from 32 to 80.
        int pos = (circleSize - iconSize) / 2;
        Rect iconRect = new Rect(pos, pos, pos + iconSize, pos + iconSize);

        int outer = 0;
        int inner = 0;
        // Disabled icons use fixed resource colours instead of the tag's own; outer is the ring
        // colour and inner the fill colour.
        if (!enabled) {
            outer = context.getResources().getColor(R.color.unable_outer);
            inner = context.getResources().getColor(R.color.unable_inner);
        } else if (classify != null) {
            outer = classify.parseTextColor();
            inner = classify.parseColor();
        }

        Bitmap result = Bitmap.createBitmap(circleSize, circleSize,
                Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(result);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG));
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        // Radius xy - 1 keeps the 2 px stroke, which extends 1 px beyond the radius, inside the
        // bitmap.
        int xy = circleSize / 2;
        paint.setColor(inner);
        paint.setStyle(Paint.Style.FILL);
        // The fill is drawn first, then the ring on the same circle, then the icon scaled into
        // iconRect.
        canvas.drawCircle(xy, xy, xy - 1, paint);

        paint.setColor(outer);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.0f);
        canvas.drawCircle(xy, xy, xy - 1, paint);
        canvas.drawBitmap(bmp, null, iconRect, paint);
        return result;
    }

    /**
     * 从assets中读取指定尺寸目录下的tag图标
     */
    public Bitmap loadBitmap(final String tag, String size) {
        // Resolves the tag's icon name, appends .png when it is absent, and opens the file from
        // assets at KEY_DIR_ROOT/size/name.
        final Classify classify = getClassify(tag);
        if (classify == null) {
            return null;
        }
        String iconUrl = classify.getIconUrl();
        if (iconUrl == null) {
            return null;
        }
        if (!iconUrl.endsWith(".png")) {
            iconUrl += ".png";
        }

        InputStream is = null;
        Bitmap bmp = null;

        try {
            final String path = getBaseDir() + File.separator + size
                    + File.separator + iconUrl;

            if (is == null) {
                final String assetPath = KEY_DIR_ROOT + File.separator + size
                        + File.separator + iconUrl;
                is = context.getAssets().open(assetPath);
            }

            // A stream that reports no available bytes is not decoded, so the result is null.
            if (is != null && is.available() > 0) {
                final BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // Decoding scales from 240 dpi to the screen density; for example, a 480 dpi
                // screen doubles the bitmap's pixel dimensions.
                opts.inDensity = ClassifyManager.sourceDensity;
                opts.inTargetDensity = context.getResources()
                        .getDisplayMetrics().densityDpi;

                bmp = BitmapFactory.decodeStream(is, null, opts);
            }
        } catch (Exception e) {
            bmp = null;
        } catch (OutOfMemoryError e) {
            bmp = null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    if (Config.enabled) {
                        NoteLog.error(TAG, "Error: getBitmap close failed!!");
                    }
                }
            }
        }

        return bmp;
    }

    private XmlPullParser createParser() throws XmlPullParserException {
        return (parserFactory.newPullParser());
    }

    private static final String KEY_DIR_ROOT = "note.baidu.com/classify";
    private static final String KEY_DIR_SIZE = "1080";
    private static final String TAG_CONF = "classify_config.xml";

    private static ClassifyManager instance = null;
    private static final String ITEM = "item";
    private static final String ID = "id";
    private static final String ICON = "icon";
    private static final String INNER = "inner";
    private static final String OUTER = "outer";

    private Context context;
    private XmlPullParserFactory parserFactory;
    /**
     * Replaced as a whole by parseConfig on the loader thread and read by UI callers, hence
     * volatile.
     */
    private volatile LinkedHashMap<String, Classify> classifyMap;
    private List<Classify> classifies;
    /**
     * Set by ClassifyLoadTask after parsing, which is why it is package-private.
     */
    volatile boolean ready;

    /**
     * Directory for tag files, under the storage root returned by StorageUtils.
     */
    private static String getBaseDir() {
        return StorageUtils.getRootDir() + File.separator + "note.baidu.com";
    }

    private static String getConfigPath() {
        return getBaseDir() + File.separator + TAG_CONF;
    }

}
