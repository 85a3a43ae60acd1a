/*
 * Maps location names to weather icons and colors read from an XML config in the app assets. The
 * single instance sets up an XmlPullParser factory and calls reload, which empties iconMap, clears
 * loaded and starts a background thread whose ConfigLoadTask runs parseConfig and then sets
 * loaded. getIconBitmap and getColor poll loaded every 50 ms before scanning iconMap, so they
 * block the calling thread until the current parse ends. A lookup uses an entry whose key occurs
 * inside the trimmed location name.
 */
package com.baidu.lifenote.ui.helper;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.ImageUtil;
import com.baidu.lifenote.common.NoteLog;
import com.baidu.lifenote.common.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 *
 * 天气图标处理
 *
 */
public final class WeatherIconManager {

    /** 日志TAG */
    public static final String TAG = WeatherIconManager.class.getSimpleName();

    /** 图标颜色 */
    private static final int[] iconColors = new int[]
            {Color.rgb(255, 162, 0), Color.rgb(225, 77, 63), Color.rgb(48, 171, 206)};

    /** 高亮色 */
    private static final int highlightColor = Color.rgb(238, 73, 57);

    /** 实例 */
    private static WeatherIconManager instance = null;

    /** asset中bitmap所在目录的密度 */
    private static int assetDensity = 240;

    /** Xml解析工厂 */
    private XmlPullParserFactory parserFactory;

    /** 映射表 */
    private LinkedHashMap iconMap;

    /** 上下文 */
    private Context context;

    /** 是否解析完成 */
    volatile boolean loaded;

    /**
     * 获取实例
     *
     * @param context
     *            上下文
     * @return 实例
     */
    public static WeatherIconManager getInstance(Context context) {
        // Only the first call creates the instance, keeping the application context; later calls
        // return it and ignore their argument.
        if (instance == null) {
            instance = new WeatherIconManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * 构造函数
     *
     * @param context
     *            上下文
     */
    private WeatherIconManager(Context context) {
        this.context = context;
        // assetDensity moves from 240 to 480 only if every factory call before it succeeds; on an
        // XmlPullParserException it stays 240.
        try {
            // 初始化
            loaded = false;
            iconMap = new LinkedHashMap();
            // 获取xml解析工厂
            parserFactory = XmlPullParserFactory.newInstance();
            // Non-validating and namespace-unaware, with two features set; parseConfig reads tags
            // and attributes by their plain names.
            parserFactory.setValidating(false);
            parserFactory.setNamespaceAware(false);
            parserFactory.setFeature(
                    "http://xmlpull.org/v1/doc/features.html#process-docdecl", false);
            parserFactory.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
            // 设置asset目录的资源密度
            assetDensity = 480;
        } catch (XmlPullParserException e) {
            if (Config.enabled) {
                NoteLog.error(TAG, "Create XmlPullParserFactory Fialed!!");
            }
        }
        // Runs even if factory setup failed; parseConfig then fails into its own catch, and loaded
        // still becomes true, so lookups stop waiting.
        reload();
    }

    /**
     * 获取bitmap
     *
     * @param locationName
     *            城市名
     * @param isLarge
     *            是否为大图
     * @param color
     *            颜色，为"white"时小图重新着色
     * @return bitmap实例
     */
    public Bitmap getIconBitmap(String locationName, boolean isLarge, String color) {
        // Blank names return null before any waiting, so they never block.
        if (StringUtils.isBlank(locationName)) {
            return null;
        }

        InputStream inputStream = null;
        Bitmap bitmap = null;
        try {
            // 等待解析完成
            while (!loaded) {
                // An interrupt during sleep throws InterruptedException, which the catch below
                // turns into a null result.
                Thread.sleep(50);
            }

            // 在城市名称中查找第一个匹配的键，取其图标名称。
            String iconname = null;
            // iconMap is a LinkedHashMap, so keys are tried in insertion order and the first match
            // wins: with key Hai inserted before Haidian, the name Haidian West gets Hai's icon.
            Iterator iterator = iconMap.keySet().iterator();
            IconEntry entry;
            while (iterator.hasNext()) {
                String key = (String)iterator.next();
                if (locationName.trim().contains(key)) {
                    entry = (IconEntry)iconMap.get(key);
                    // A matching key ends the search even when its entry is null, leaving iconname
                    // null and the result null.
                    if (entry != null) {
                        iconname = entry.icon;
                    }
                    break;
                }
            }

            // 判断是否拿到真正的图标名称
            if (iconname != null) {
                // 判断图标名称是否有png的后缀名。如果没有，加上
                String fileSuffix = ".png";
                // Adds the suffix only when missing: sun becomes sun.png, while sun.png is left as
                // it is.
                if (!iconname.endsWith(fileSuffix)) {
                    iconname = iconname + fileSuffix;
                }

                // 拼接图标在assets中的路径
                AssetManager assets = context.getAssets();
                // Large and small icons sit in sibling asset folders under the same file names,
                // chosen by isLarge.
                String assetPath =
                        "note.baidu.com/weather" + File.separator + (isLarge ? "large" : "small")
                                + File.separator + iconname;
                // 获取文件的输入流。
                inputStream = assets.open(assetPath);

                // 将获取到的文件输入流转换成bitmap
                if (inputStream != null && inputStream.available() > 0) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Setting both densities makes BitmapFactory scale the decode: with
                    // assetDensity 480 on a 240 dpi screen, a 96-pixel-wide icon decodes 48 pixels
                    // wide.
                    options.inDensity = assetDensity;
                    options.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
                    bitmap = BitmapFactory.decodeStream(inputStream, null, options);

                    // 小尺寸图案，支持再次着色。
                    if (!isLarge) {
                        // Only small icons with color exactly "white" go through
                        // ImageUtil.tintBitmap with highlightColor; any other string, or null,
                        // keeps the decoded bitmap.
                        if ("white".equals(color)) {
                            bitmap = ImageUtil.tintBitmap(bitmap, highlightColor);
                        }
                    }
                }
            }
            // Null when no key matches, the stream has nothing available, or decodeStream returns
            // null.
            return bitmap;
        } catch (Exception e) {
            // Any exception, including the IOException from opening a missing asset, yields null.
            return null;
        } catch (OutOfMemoryError oomError) {
            // bitmap is non-null here only if memory ran out after decoding, such as during
            // tinting; it is recycled and cleared, so this path also returns null.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
                bitmap = null;
            }

            System.gc();
            return bitmap;
        } finally {
            // Closes the asset stream on every path, including returns from the catch blocks.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    if (Config.enabled) {
                        NoteLog.error(TAG, "Error: getBitmap close failed!!");
                    }
                }
            }
        }
    }

    /**
     * 获取城市颜色
     *
     * @param locationName
     *            城市名
     * @return 颜色值
     */
    public int getColor(String locationName) {
        // Returns 0 for a blank name, no match or an exception; a match returns the stored color,
        // which is -1 when the item had no color attribute.
        if (StringUtils.isBlank(locationName)) {
            return 0;
        }

        try {
            // 等待解析完成
            while (!loaded) {
                Thread.sleep(50);
            }

            Iterator iterator = iconMap.keySet().iterator();
            IconEntry entry;
            // Unlike getIconBitmap, a matching key whose entry is null does not end the search;
            // later keys are still tried.
            while (iterator.hasNext()) {
                String key = (String)iterator.next();
                if (locationName.trim().contains(key)) {
                    entry = (IconEntry)iconMap.get(key);
                    if (entry != null) {
                        return entry.color;
                    }
                }
            }
        } catch (Exception e) {
            if (Config.enabled) {
                e.printStackTrace();
            }
        }

        return 0;
    }

    /**
     * 重新加载
     */
    public void reload() {
        // Clearing the flag before the thread starts makes lookups issued meanwhile wait for the
        // new parse instead of reading an emptied map.
        iconMap.clear();
        loaded = false;

        // 解析配置文件
        Thread configLoadTask = new Thread(new ConfigLoadTask(this));
        // Each call starts a new thread; its task sets loaded once parseConfig returns, whether or
        // not parsing succeeded.
        configLoadTask.setName("Load Weather Asset");
        configLoadTask.start();
    }

    /**
     * 解析配置的xml文件
     */
    final void parseConfig() {
        // Runs on the loader thread and puts one IconEntry into iconMap for each item tag that has
        // both a key and an icon attribute.
        BufferedReader reader = null;
        // 解析文件
        try {
            // 获取assets中文件
            String path = "note.baidu.com/weather" + File.separator + "config.xml";
            InputStream is = context.getAssets().open(path);
            // A stream with nothing available skips parsing and leaves iconMap empty.
            if (is != null && is.available() > 0) {

                reader = new BufferedReader(new InputStreamReader(is), 1024);
                // 解析xml文件
                XmlPullParser parser = parserFactory.newPullParser();
                parser.setInput(reader);
                int event = parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            // Tag names are lowercased first, so Item and ITEM match as well;
                            // other tags are skipped.
                            if ("item".equals(parser.getName().toLowerCase(Locale.getDefault()))) {
                                int count = parser.getAttributeCount();
                                if (count <= 0) {
                                    // This break leaves only the switch; the loop still advances
                                    // with parser.next().
                                    break;
                                }

                                String key = null;
                                String value = null;
                                int color = -1;
                                for (int i = 0; i < count; i++) {
                                    String name = parser.getAttributeName(i);
                                    String val = parser.getAttributeValue(i);

                                    // Attribute names match case-sensitively, unknown ones are
                                    // ignored, and a repeated attribute keeps its last value.
                                    if ("key".equals(name)) {
                                        key = val;
                                    } else if ("icon".equals(name)) {
                                        value = val;
                                    } else if ("color".equals(name)) {
                                        // The attribute is an index into iconColors, so 0, 1 and 2
                                        // pick the three preset colors; without it color stays -1.
                                        color = iconColors[Integer.valueOf(val)];
                                    }
                                }

                                // Putting an existing key replaces its entry but keeps the key's
                                // original position in the LinkedHashMap that lookups scan in
                                // order.
                                if (key != null && value != null) {
                                    IconEntry entry = new IconEntry(this);
                                    entry.icon = value;
                                    entry.color = color;
                                    iconMap.put(key, entry);
                                }
                            }
                            break;
                        default:
                            break;
                    }

                    event = parser.next();
                }
                if (Config.enabled) {
                    NoteLog.debug(TAG, iconMap.toString());
                }
            }
        } catch (Exception e) {
            // Any failure stops the parse, and items already added stay in iconMap.
            if (Config.enabled) {
                NoteLog.error(TAG, "loadAsset exception: " + e.getMessage());
            }
        } finally {
            // Closing the reader also closes the asset stream it wraps.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    if (Config.enabled) {
                        NoteLog.error(TAG, "Error:initNote close reader failed!!");
                    }
                }
            }
        }
    }
}
