/*
 * Parses an XML string, held from construction, with an XmlPull parser and reports each start tag
 * to a TemplateHandler. The constructor configures one factory; each parseTemplate call builds a
 * fresh parser over the same string, so a template can be parsed more than once. Attributes are
 * copied into a new map for each tag before the handler sees them.
 */
package com.baidu.lifenote.template;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class TemplateParser {
    private XmlPullParserFactory factory;
    private String xml;

    public TemplateParser(String xml) {
        this.xml = xml;

        try {
            this.factory = XmlPullParserFactory.newInstance();
            this.factory.setValidating(false);
            this.factory.setNamespaceAware(false);
            // DOCTYPE processing is turned off and relaxed mode on, so loosely formed markup is
            // tolerated rather than rejected.
            this.factory.setFeature("http://xmlpull.org/v1/doc/features.html#process-docdecl", false);
            this.factory.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

    }

    public void parseTemplate(TemplateHandler handler) {
        if(handler != null) {
            try {
                XmlPullParser parser = this.createParser();
                parser.setInput(new StringReader(this.xml));
                int event = parser.getEventType();

                // 1 == END_DOCUMENT, 2 == START_TAG
                while(event != 1) {
                    String tag;
                    switch(event) {
                        case 2:
                            // Lower-casing makes the root check match Template, TEMPLATE and
                            // similar spellings.
                            tag = parser.getName().toLowerCase(Locale.getDefault());
                            Map attrs = readAttributes(parser);
                            if("template".equals(tag)) {
                                handler.onTemplateStart(attrs);
                            } else {
                                handler.onElement(tag, attrs);
                            }
                        // There is no break above, so a START_TAG falls through here and the
                        // parser still advances; without this the loop would repeat on the same
                        // tag forever.
                        default:
                            event = parser.next();
                    }
                }
            } catch (Exception e) {
                // Any parse or handler exception ends the walk quietly; events already delivered
                // stay delivered.
                ;
            }

        }
    }

    private XmlPullParser createParser() {
        try {
            return this.factory.newPullParser();
        } catch (XmlPullParserException e) {
            throw new RuntimeException(e);
        }
    }

    private static final Map readAttributes(XmlPullParser parser) {
        int count = parser.getAttributeCount();
        HashMap map = new HashMap(count);

        for(int i = 0; i < count; ++i) {
            map.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }

        return map;
    }
}
