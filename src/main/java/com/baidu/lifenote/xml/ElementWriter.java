/*
 * Writes an element's opening markup through XmlWriter: br and hr, matched case-insensitively,
 * become self-closing tags, and any other name becomes an open start tag that the caller must
 * close later with writeEndTag.
 */
package com.baidu.lifenote.xml;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public class ElementWriter {

    public void writeElement(final Writer writer, final String name, final Map attrs) {
        // Void elements are written as self-closing tags
        if (isVoidElement(name)) {
            XmlWriter.writeEmptyTag(writer, name, attrs);
        } else {
            XmlWriter.writeStartTag(writer, name, attrs);
        }
    }

    public void writeEndTag(final Writer writer, final String name) throws IOException {
        XmlWriter.writeEndTag(writer, name);
    }

    private boolean isVoidElement(final String elementName) {
        return elementName.equalsIgnoreCase("br") || elementName.equalsIgnoreCase("hr");
    }
}
