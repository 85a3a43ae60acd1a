/*
 * Loads tag definitions from an XML config on a background thread and serves them by id, along
 * with their icons as bitmaps. The single instance starts loading in its constructor: TagLoadTask
 * calls readConfig and then sets loaded. Every lookup first polls that flag, so lookups wait until
 * the whole file has been read. Both the config and the icons are looked up first under the public
 * tags folder, then in the bundled assets. startLoading can be called again to empty the map and
 * repeat the read.
 */
package com.baidu.lifenote.ui.helper;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.NoteLog;
import com.baidu.lifenote.type.Tag;
import com.baidu.lifenote.common.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 标签管理器
 */
public final class TagManager {

    public static final String TAG = TagManager.class.getSimpleName();
    private static TagManager instance = null;

    private Context context;
    /**
     * Maps tag id to Tag in file order. Only readConfig fills it, on the loader thread, and
     * lookups read it once loaded is true.
     */
    private LinkedHashMap tagMap;
    private XmlPullParserFactory parserFactory;
    /**
     * Package-private so TagLoadTask can set it, and volatile so the polling thread sees the
     * loader thread's write.
     */
    volatile boolean loaded;

    /**
     * 获取TagManager实例
     */
    public static TagManager getInstance(Context context) {
        // Created lazily on the first call; only the application context is kept.
        if (instance == null) {
            instance = new TagManager(context.getApplicationContext());
        }
        return instance;
    }

    private TagManager(Context context) {
        this.context = context;
        try {
            loaded = false;
            tagMap = new LinkedHashMap();
            parserFactory = XmlPullParserFactory.newInstance();
            parserFactory.setValidating(false);
            parserFactory.setNamespaceAware(false);
            // Document type declarations are not processed, and relaxed mode lets the parser
            // accept loosely formed XML.
            parserFactory.setFeature("http://xmlpull.org/v1/doc/features.html#process-docdecl", false);
            parserFactory.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
        } catch (XmlPullParserException e) {
            if (Config.enabled) {
                NoteLog.error(TAG, "Create XmlPullParserFactory Fialed!!");
            }
        }
        // Runs last so the map and the parser factory exist before the loader thread uses them.
        startLoading();
    }

    /**
     * @param icon tag id
     * @return 根据tag id获取对应的图标
     */
    public Bitmap getBitmap(String icon) {
        Tag tag = getTag(icon);
        if (tag == null) {
            return null;
        }
        String iconName = tag.getIcon();
        if (iconName == null) {
            return null;
        }

        // Example: an icon value "food" becomes "food.png", while "food.png" is kept as it is.
        if (!iconName.endsWith(".png")) {
            iconName += ".png";
        }

        InputStream is = null;

        try {
            String iconPath = getTagsDir() + File.separator + iconName;
            File file = new File(iconPath);
            // A file in the public tags folder takes precedence over the bundled asset with the
            // same name.
            if (file.exists()) {
                is = new FileInputStream(file);
            } else {
                is = null;
            }

            if (is == null) {
                // AssetManager.open throws when the asset is missing as well, which ends in the
                // null return below.
                String assetsPath = "note.baidu.com/tags" + File.separator + iconName;
                AssetManager am = context.getAssets();
                is = am.open(assetsPath);
            }

            BitmapFactory.Options op = new BitmapFactory.Options();
            op.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = BitmapFactory.decodeStream(is, null, op);
            return bitmap;
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                if (Config.enabled) {
                    NoteLog.error(TAG, "Error: getBitmap close failed!!");
                }
            }
        }
        // Reached when opening or decoding throws, including out-of-memory; finally has already
        // closed the stream.
        return null;
    }

    /**
     * TagID 是否存在
     */
    public boolean hasTag(String tagId) {
        Tag tag = getTag(tagId);
        if (tag == null) {
            return false;
        }

        return true;
    }

    /**
     * 根据tagID 获取tag对象，加载完成前阻塞等待
     */
    public Tag getTag(String tagId) {
        Map map = waitUntilLoaded();
        // Ids that are unknown or null give null, since readConfig never stores an entry without
        // an id.
        Tag tag = (Tag) map.get(tagId);
        return tag;
    }

    /**
     * 清空并在后台线程重新加载标签配置
     */
    public void startLoading() {
        // Emptying the map and clearing the flag before the thread starts makes lookups wait for
        // the fresh read instead of seeing a partial map. Each call starts another thread.
        tagMap.clear();
        loaded = false;
        Thread thread = new Thread(new TagLoadTask(this));
        thread.setName("Load Tag Asset");
        thread.start();
    }

    private Map waitUntilLoaded() {
        // Polls every 50 ms with no timeout; an interrupt is only logged and the loop keeps
        // waiting.
        while (!loaded) {
            try {
                Thread.sleep(50L);
            } catch (InterruptedException interruptedexception) {
                if (Config.enabled) {
                    NoteLog.formattedError(TAG, "Error : waitUntilAssetAvailable", interruptedexception);
                }
            }
        }
        return tagMap;
    }

    final void readConfig() {
        BufferedReader reader = null;
        try {
            File file = new File(getConfigFile());
            // An external config.xml, when present, replaces the bundled one entirely; the two are
            // not merged.
            if (file.exists()) {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)), 1024);
            } else {
                String assetsPath = "note.baidu.com/tags" + File.separator + "config.xml";
                AssetManager am = context.getAssets();
                reader = new BufferedReader(new InputStreamReader(am.open(assetsPath)), 1024);
            }
            XmlPullParser parser = newParser();
            parser.setInput(reader);
            //开始读取配置文件
            int type = parser.getEventType();
            do {
                if (type == XmlPullParser.END_DOCUMENT) {
                    break;
                }
                switch (type) {
                    case XmlPullParser.START_TAG:
                        String name = parser.getName();
                        // Element names are matched case-insensitively, so <Item> also counts;
                        // other elements, including the root, are skipped.
                        if ("item".equals(name.toLowerCase(Locale.getDefault()))) {
                            Tag tag = parseTag(parser);
                            // Items without an id are dropped. A repeated id replaces the earlier
                            // Tag, but LinkedHashMap keeps that key at its first position.
                            if (tag != null && tag.getId() != null) {
                                tagMap.put(tag.getId(), tag);
                            }
                        }
                        break;
                    default:
                        break;
                }
                type = parser.next();
            } while (true);
            if (Config.enabled) {
                NoteLog.debug(TAG, tagMap.toString());
            }
        } catch (Exception e) {
            // Any exception ends the read here. Items put before it stay in the map, and
            // TagLoadTask still sets loaded afterwards.
            if (Config.enabled) {
                NoteLog.formattedError(TAG, "Error : readConfig failed", e);
            }
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                if (Config.enabled) {
                    NoteLog.error(TAG, "Error:initNote close reader failed!!");
                }
            }
        }
    }

    private Tag parseTag(XmlPullParser parser) {
        int count = parser.getAttributeCount();
        // An element with no attributes yields no Tag.
        if (count <= 0) {
            return null;
        }

        Tag tag = new Tag();
        for (int i = 0; i < count; i++) {
            String name = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);
            // Attribute names are matched case-sensitively; unknown attributes are ignored and
            // missing ones are simply not set.
            if ("id".equals(name)) {
                tag.setId(value);
            } else if ("name".equals(name)) {
                tag.setName(value);
            } else if ("icon".equals(name)) {
                tag.setIcon(value);
            } else if ("category".equals(name)) {
                tag.setCategory(value);
            }
        }
        return tag;
    }

    private XmlPullParser newParser() throws XmlPullParserException {
        return parserFactory.newPullParser();
    }

    private static String getTagsDir() {
        // Shared by the icon lookup and the config lookup: the tags folder inside FileUtil's
        // public folder.
        String publicPath = FileUtil.getPublicDir() + File.separator + "tags";
        return publicPath;
    }

    private static String getConfigFile() {
        return getTagsDir() + File.separator + "config.xml";
    }

}
