/*
 * Base class for streaming markup conversion. It builds a lenient, non-validating pull-parser
 * factory, runs one parser over a reader, and sends start tags, end tags and text to subclass
 * hooks that write to the shared output writer. parse stores the parser and output in fields
 * before processEvents runs, so hooks may use output only during a parse, and one instance cannot
 * run two parses at once. Checked exceptions, hook failures included, escape undeclared through
 * rethrowUnchecked.
 */
package com.baidu.lifenote.xml;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class MarkupParser {

    protected XmlPullParserFactory factory;

    protected XmlPullParser parser;

    protected Map settings;

    protected Writer output;

    public MarkupParser(final Map settings) {
        try {
            factory = XmlPullParserFactory.newInstance();
            factory.setValidating(false);
            factory.setNamespaceAware(false);
            factory.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false);
            // Relaxed mode lets the parser accept HTML-like input that strict XML would reject.
            factory.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
        } catch (XmlPullParserException e) {
            throw rethrowUnchecked(new IOException(e.toString()));
        }

        setSettings(settings);
    }

    public void setSettings(final Map settings) {
        this.settings = settings;
        // A null argument becomes an empty map, so subclasses can read settings without a null
        // check.
        if (settings == null) {
            this.settings = new HashMap();
        }
    }

    public XmlPullParser newPullParser() {
        try {
            return factory.newPullParser();
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    public String convertString(final String xml) throws IOException {
        StringWriter writer = new StringWriter();
        parseStringTo(xml, writer);

        return writer.toString();
    }

    public void parseStringTo(final String xml, final Writer output) {
        parse((Reader) new StringReader(xml), output);
    }

    public void parse(final Reader reader, final Writer writer) {
        try {
            parser = newPullParser();
            parser.setInput(reader);
            // Gives the HTML nbsp entity, which XML does not predefine, replacement text for this
            // parse.
            parser.defineEntityReplacementText("nbsp", " ");

            output = writer;
            processEvents();
        } catch (XmlPullParserException e) {
            throw rethrowUnchecked(new IOException(e.toString()));
        }
    }

    public static final Map readAttributes(final XmlPullParser parser) {
        final int attrCount = parser.getAttributeCount();
        final Map attrs = new HashMap(attrCount);
        for (int i = 0; i < attrCount; i++) {
            // If an attribute name repeats, the map keeps the last value.
            attrs.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }

        return attrs;
    }

    private void processEvents() {
        try {
            int eventType;
            String tagName = null;
            // getTextCharacters fills this with the text's start offset and length within the
            // returned buffer.
            final int[] textRange = new int[2];
            char[] chars;

            onDocumentStart();
            eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // Lowercased with a fixed locale, so "DIV" reaches isTagAccepted and the
                        // hooks as "div".
                        tagName = parser.getName().toLowerCase(Locale.ENGLISH);
                        if (!isTagAccepted(tagName)) {
                            // Skip a rejected element up to its first end tag
                            while (parser.getEventType() != XmlPullParser.END_TAG) {
                                // Text and tags passed over here reach no hook. The END_TAG this
                                // loop stops on is then stepped over by the next() at the bottom
                                // of the loop, so onEndTag never sees it, and tagName keeps the
                                // last accepted start tag.
                                parser.next();
                            }

                            break;
                        }

                        onStartTag(tagName, readAttributes(parser));
                        break;
                    case XmlPullParser.END_TAG:
                        onEndTag(parser.getName().toLowerCase(Locale.ENGLISH));
                        break;
                    case XmlPullParser.TEXT:
                        chars = parser.getTextCharacters(textRange);
                        if (null != chars && chars.length > 0) {
                            // The tag passed is the latest accepted start tag, which stays set
                            // after its end tag; it is null if text comes before any accepted
                            // start tag.
                            onText(tagName, new String(chars, textRange[0], textRange[1]));
                        }
                        break;
                    default:
                        break;
                }

                eventType = parser.next();
            }

            onDocumentEnd();
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Returning false sends the element through the skip loop in processEvents.
     */
    protected boolean isTagAccepted(final String tag) {
        return true;
    }

    protected void onDocumentStart() {
    }

    protected void onDocumentEnd() {
    }

    protected abstract void onText(final String tag, final String text);

    protected abstract void onStartTag(final String tag, final Map attrs);

    protected abstract void onEndTag(final String tag);

    /** Rethrows any throwable, checked ones included, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
