/*
 * Loads typed default values (boolean, integer, string) from an XML asset into three maps that
 * callers read by name. getInstance builds the pull-parser factory and starts a background thread
 * running SettingsLoadTask, which calls loadAsset. Parse events then drive readItemAttributes,
 * storeItemValue and resetItem, which pass the item being read through currentName and
 * currentType. getInstance returns without waiting for that thread, so a read made before loading
 * finishes returns 0 from getInteger.
 */
package com.baidu.lifenote.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.NoteLog;

/**
 * 从一个XML文件中读取默认值
 */
public class DefaultSettings {

    /**
     * Synchronized because the loader thread writes these maps while other threads may already be
     * reading them.
     */
    private Map booleanValues = Collections.synchronizedMap(new HashMap());
    private Map integerValues = Collections.synchronizedMap(new HashMap());
    private Map stringValues = Collections.synchronizedMap(new HashMap());

    private Context context;
    
    private XmlPullParserFactory parserFactory;

    private static DefaultSettings instance;
    
    /**
     * Used only on the loader thread: a start tag sets them, any end tag clears them, and a text
     * event reads them in between.
     */
    private String currentName;
    private String currentType;
    
    private DefaultSettings(Context context) {
        this.context = context;
        initParser();
    }

    /**
     * 获取默认值管理器
     * @param context(应用界面使用Context)
     * @return 默认值管理器
     */
    public static DefaultSettings getInstance(Context context) {
        // Only the first caller's context is used, and the application context is kept rather than
        // the caller's own context.
        if (instance == null) {
            instance = new DefaultSettings(context.getApplicationContext());
        }
        
        return instance;
    }
    
    private void initParser() {
        try {
            parserFactory = XmlPullParserFactory.newInstance();
            parserFactory.setValidating(false);
            parserFactory.setNamespaceAware(false);
            // DOCDECL processing is turned off, and relaxed mode lets the parser accept loosely
            // formed XML.
            parserFactory.setFeature("http://xmlpull.org/v1/doc/features.html#process-docdecl", false);
            parserFactory.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
            
            // Runs only if the factory was created; if it was not, nothing is loaded and every
            // lookup stays at its default.
            loadTagAssetAsync();
        } catch (XmlPullParserException e) {
            if (Config.enabled) {
                NoteLog.error("DefaultSettings", "Create XmlPullParserFactory Fialed!!");
            }
        }
    }
    
    public void loadTagAssetAsync() {
        Thread task = new Thread(new SettingsLoadTask(this));
        task.setName("Load Tag Asset");
        task.start();
    }
    
    final void loadAsset(String assetName) {
        BufferedReader reader = null;
        try {
            // Any exception while opening or parsing ends the loop, but values stored before the
            // failure remain in the maps.
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open(assetName)), 1024);
            XmlPullParser pullParser = parserFactory.newPullParser();
            pullParser.setInput(reader);
            
            int event = pullParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                // 这里处理起始标签
                case XmlPullParser.START_TAG:
                    readItemAttributes(pullParser.getName(), pullParser);
                    break;

                // 这里处理内容
                case XmlPullParser.TEXT:
                    // Whitespace text between tags also arrives here, but outside an item
                    // currentType is null, so storeItemValue ignores it.
                    storeItemValue(pullParser.getText());
                    break;

                // 这里处理结束标签
                case XmlPullParser.END_TAG:
                    // The tag name is not checked, so any end tag ends the current item.
                    resetItem(pullParser.getName());
                    break;

                default:
                    break;
                }

                event = pullParser.next();
            }
        } catch (Exception e) {
            if (Config.enabled) {
                e.printStackTrace();
            }
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    if (Config.enabled) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * 处理item标签，通过name属性获取项的名称，通过type属性确定项的内容类型，布尔，字符串，整型
     * @param tagName
     * @param parser
     */
    private void readItemAttributes(String tagName, XmlPullParser parser) {
        // Tag and attribute names match case-insensitively, and tags other than item leave the
        // current state alone.
        if ("item".equalsIgnoreCase(tagName)) {
            int attributeCount = parser.getAttributeCount();
            for (int i = 0; i < attributeCount; ++i) {
                String attName = parser.getAttributeName(i);
                if ("name".equalsIgnoreCase(attName)) {
                    currentName = parser.getAttributeValue(i);
                } else if ("type".equalsIgnoreCase(attName)) {
                    currentType = parser.getAttributeValue(i);
                }
            }
        }
    }

    /**
     * 重置item的属性，在结束item标签处调用
     * @param tagName
     */
    private void resetItem(String tagName) {
        currentName = null;
        currentType = null;
    }

    /**
     * 存储item对应的值，在读取到内容(TEXT)时调用
     * @param value
     */
    private void storeItemValue(String value) {
        // For example, <item name="x" type="integer">5</item> maps x to 5. Any boolean text other
        // than "true", in any case, becomes false. A repeated name overwrites the earlier value.
        // Non-numeric integer text throws, which ends loadAsset for the rest of the file.
        if ("boolean".equalsIgnoreCase(currentType)) {
            booleanValues.put(currentName, Boolean.valueOf(value));
        } else if ("string".equalsIgnoreCase(currentType)) {
            stringValues.put(currentName, value);
        } else if ("integer".equalsIgnoreCase(currentType)) {
            integerValues.put(currentName, Integer.valueOf(value));
        }
    }

    /**
     * 读取整型的默认值
     * @param name
     * @return
     */
    public int getInteger(String name) {
        Integer ret = (Integer) integerValues.get(name);
        // An unknown name, or one not loaded yet, yields 0.
        return (ret == null) ? 0 : ret.intValue();
    }
}
