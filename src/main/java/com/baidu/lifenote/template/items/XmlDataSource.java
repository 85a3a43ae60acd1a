/*
 * Turns two kinds of input into items, passed one at a time to a TemplateDataListener. loadItems
 * pulls through an XML file in assets, reporting the items element's name and one item per item
 * element, while readRange looks ahead inside each item for a range child. loadResources instead
 * walks a draft's image or voice resources. The name constructor sets up the parser factory and
 * template name for loadItems; the draft constructor keeps only the draft for loadResources.
 */
package com.baidu.lifenote.template.items;

import android.content.Context;

import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.NoteLog;
import com.baidu.lifenote.helper.Draft;
import com.baidu.lifenote.type.Resource;
import com.baidu.lifenote.type.ResourceAttributes;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 这个根据配置文件加载数据源
 * 
 */
public class XmlDataSource {
    private static final String TAG = XmlDataSource.class.getSimpleName();

    private Context context;
    /**
     * Set up once in the name constructor and shared by every parser created here.
     */
    private XmlPullParserFactory parserFactory;
    /**
     * Picks both the data file and the icon folder used by readItem.
     */
    private String templateName;

    /** 当前草稿与资源 */
    private Draft draft;
    
    /**
     * 根据空间笔记模版名字，获取数据源项目列表
     * 
     * @param context
     * @param name
     */
    public XmlDataSource(Context context, String name) {
        this.context = context;
        this.templateName = name;
        try {
            // Validation, namespaces and doctype processing are turned off and relaxed parsing is
            // requested; a failure here is only logged, not thrown.
            parserFactory = XmlPullParserFactory.newInstance();
            parserFactory.setValidating(false);
            parserFactory.setNamespaceAware(false);
            parserFactory.setFeature("http://xmlpull.org/v1/doc/features.html#process-docdecl", false);
            parserFactory.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
        } catch (XmlPullParserException e) {
            if (Config.enabled) {
                NoteLog.error(TAG, "XMLDataSource Create XmlPullParserFactory Fialed!!");
            }
        }
    }

    /**
     * 根据草稿对象，获取数据源 草稿 ---> Resources ----> 草稿图片/语音数据源
     * 
     * @param context
     * @param draftStelle
     */
    public XmlDataSource(Context context, Draft draftStelle) {
        this.context = context;
        this.draft = draftStelle;
    }

    /**
     * 根据当前草稿以及数据源key,获取数据源
     * 
     * @param listener
     * @param elementKey 数据源key: voice, image
     */
    public void loadResources(TemplateDataListener listener, String elementKey) {
        // A null listener or key does nothing. Matching is exact and case-sensitive, so "Voice"
        // yields no items.
        if (listener != null && elementKey != null) {
        	if(elementKey.equals("voice")){
        		VoiceDataItem voice = new VoiceDataItem();
        		// Only the last attachment becomes an item, so at most one voice item is reported,
        		// and none when the draft has no attachment.
        		Resource lastResource =  draft.getLastAttachmentResource();
            	if( lastResource != null){
            		voice.setUri(lastResource.getUri());
            		ResourceAttributes atts = lastResource.getAttributes();
            		if(null != atts){
            			voice.setDuration(atts.getDuration());
            		}
            		listener.onItemLoaded(voice);
            	}
        	}else if("image".equals(elementKey)){
	            List<Resource> imageResource = draft.getImageResources();
	            if (imageResource != null && !imageResource.isEmpty()) {
	                for (Resource item : imageResource) {
	                    // Null entries are skipped, so fewer items than list entries may be
	                    // reported; order follows the draft's list.
	                    if (item != null) {
	                        ImageDataItem dataItem = new ImageDataItem();
	                        dataItem.setUri(item.getUri());
	                        dataItem.setPath(item.getHash());
	                        ResourceAttributes attributes = item.getAttributes();
	                        if (attributes != null) {
	                            dataItem.setWidth(attributes.getWidth());
	                            dataItem.setHeight(attributes.getHeight());
	                            dataItem.setExtendedParams(attributes.getExtendedParams());
	                        }
	                        listener.onItemLoaded(dataItem);
	                    }
	                }
	            }
        	}
        }
    }

    /**
     * 这里的xml并不是纯的oragnizer template;
     * 它是用于选项的数据源
     * 
     * @param listener
     *            请传递有效的数据监听者, 在解析过程中数据源完成以后通知其读取
     */
    public void loadItems(TemplateDataListener listener) {
        // Nothing happens without a listener, since every result is reported through it.
        if (listener != null) {
            XmlPullParser parser = null;
            BufferedReader reader = null;
			// Any exception, such as a missing asset, bad XML or a non-numeric value, ends loading
			// and is logged. Items already delivered stay with the listener.
			try {
				// For templateName "mood" this opens note.baidu.com/templates/datasource/mood.xml,
				// since the separator on Android is "/".
				String fileName = "note.baidu.com/templates/datasource" + File.separator + templateName + ".xml";
            	// Reads through a 4096-character buffer; the finally block closes the reader
            	// whether or not parsing succeeds.
            	reader = new BufferedReader(new InputStreamReader(context.getAssets().open(fileName)), 4096);
				parser = createParser();
				parser.setInput(reader);
                int event = parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    switch (event) {
                        case XmlPullParser.START_TAG: {
                            // Tag names are lowercased, so Item and ITEMS match too, but the read
                            // helpers compare attribute names case-sensitively.
                            String name = parser.getName().toLowerCase(Locale.getDefault());
                            if ("item".equals(name)) {
                                // readItem can move the parser into the item's children through
                                // readRange, so the next() below continues after whatever it
                                // consumed.
                                readItem(parser, listener);
                            } else if ("items".equals(name)) {
                                readItemsName(parser, listener);
                            }
                        }
                    }
                    event = parser.next();
                }
            } catch (Exception e) {
                if (Config.enabled) {
                    NoteLog.error(TAG, "Error:loadItems failed!! " + e);
                }
            } finally {
                try {
                    if (reader != null)
                        reader.close();
                } catch (IOException e) {
                    if (Config.enabled) {
                        NoteLog.error(TAG, "Error:initNote close reader failed!!");
                    }
                }
            }
        }
    }

    /**
     * 读取数据源名字, 在加载数据的时候会回调其加载的字符串
     * 
     * @param parser
     * @param listener
     *            请传递有效的数据监听者, 回调其读取名字
     */
    private void readItemsName(XmlPullParser parser, TemplateDataListener listener) {
        // Only the first name attribute is reported; an items element without one, or without any
        // attributes, triggers no callback.
        int size = parser.getAttributeCount();
        if (size > 0) {
            String name = null;
            for (int i = 0; i < size; i++) {
                String key = parser.getAttributeName(i);
                if ("name".equals(key)) {
                    name = parser.getAttributeValue(i);
                    break;
                }
            }
            if (name != null) {
                listener.onNameLoaded(name);
            }
        }
    }

    /**
     * 这个解析一个Item
     * 
     * @param parser
     * @param listener
     *            请传递有效的数据监听者, 回调其读取Item
     */
    private void readItem(XmlPullParser parser, TemplateDataListener listener) {
        // An item element with no attributes produces no item and skips readRange, so the loop in
        // loadItems then reaches its children.
        int size = parser.getAttributeCount();
        DataItem item = null;
        if (size > 0) {
            SelectableDataItem dataItem = new SelectableDataItem();
            for (int i = 0; i < size; i++) {
                String key = parser.getAttributeName(i);
                String value = parser.getAttributeValue(i);
                // Unknown attributes are ignored, and a later duplicate key overwrites an earlier
                // one.
                if ("id".equals(key)) {
                    dataItem.setIdentifier(value);
                } else if ("name".equals(key)) {
                    dataItem.setName(value);
                } else if ("icon".equals(key)) {
                    // Icon "sun" in template "mood" becomes
                    // note.baidu.com/templates/datasource/icons/mood/sun.png.
                    if (value != null) {
                        value = "note.baidu.com/templates/datasource/icons" + File.separator + templateName + File.separator + value + ".png";
                        dataItem.setIcon(value);
                    }
                } else if ("category".equals(key)) {
                    dataItem.setCategory(value);
                }
            }

            // A range found here replaces the selectable item and takes over the four base fields.
            // The result is then a RangeDataItem, not a SelectableDataItem, so it has no selected
            // flag.
            RangeDataItem range = readRange(parser);
            if (range != null) {
                range.setIdentifier(dataItem.getIdentifier());
                range.setName(dataItem.getName());
                range.setIcon(dataItem.getIcon());
                range.setCategory(dataItem.getCategory());
                item = range;
            } else {
                item = dataItem;
            }

            listener.onItemLoaded(item);
        }
    }

    /**
     * Looks ahead from the item start tag for a range child and stops at the first range start
     * tag, a range end tag or the item end tag. For <item id="a"><range start="1" count="5"
     * step="2"/></item>, next() gives the range start tag, its attributes set start 1, count 5 and
     * step 2, and that range is returned. For a self-closing <item/>, the first next() is the item
     * end tag, so null comes back.
     */
    private RangeDataItem readRange(XmlPullParser parser) {
        RangeDataItem range = null;
        try {
            int event = parser.next();
            boolean hasFound = false;
            // The first event is checked before the loop so that an empty item ends the search at
            // once.
            if (event == XmlPullParser.END_TAG) {
                String name = parser.getName().toLowerCase(Locale.getDefault());
                if ("item".equals(name)) {
                    hasFound = true;
                }
            }

            while (hasFound == false) {
                switch (event) {
                    case XmlPullParser.START_TAG: {
                        String name = parser.getName().toLowerCase(Locale.getDefault());
                        if ("range".equals(name)) {
                            // A range tag with no attributes still yields a range item, with a
                            // null unit and start, count and step all zero.
                            range = new RangeDataItem();
                            int size = parser.getAttributeCount();
                            for (int i = 0; i < size; i++) {
                                String key = parser.getAttributeName(i);
                                String value = parser.getAttributeValue(i);
                                if ("unit".equals(key)) {
                                    range.setUnit(value);
                                } else if ("start".equals(key)) {
                                    // A non-numeric start, count or step throws
                                    // NumberFormatException. The catch below turns it into a null
                                    // result, so the item is then reported as a plain selectable
                                    // item.
                                    range.setStart(Integer.parseInt(value));
                                } else if ("count".equals(key)) {
                                    range.setCount(Integer.parseInt(value));
                                } else if ("step".equals(key)) {
                                    range.setStep(Integer.parseInt(value));
                                }
                            }
                            hasFound = true;
                        }
                    }
                        break;

                }
                event = parser.next();
                // End tags other than range or item, such as those of other child elements, are
                // passed over and the search continues.
                if (hasFound == false && event == XmlPullParser.END_TAG) {
                    String name = parser.getName().toLowerCase(Locale.getDefault());
                    if ("range".equals(name) || "item".equals(name)) {
                        hasFound = true;
                    }
                }
            }
        } catch (Exception e) {
            range = null;
        }

        return range;
    }

    /**
     * Any failure from the factory, including a checked XmlPullParserException, is rethrown as is;
     * exceptions then reach the catch in loadItems.
     */
    private XmlPullParser createParser() {
        try {
            return parserFactory.newPullParser();
        } catch (Throwable throwables) {
            throw rethrowUnchecked(throwables);
        }
    }

    /** 不声明受检异常而原样抛出 */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to the type parameter is unchecked and erased, so the original throwable is
        // thrown unchanged without any throws clause. The RuntimeException return type lets
        // callers write throw, so the compiler treats the code after the call as unreachable.
        throw (T) thrown;
    }
}
