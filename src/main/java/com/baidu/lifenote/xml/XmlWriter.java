/*
 * Static helpers that stream XML markup to a Writer piece by piece: start-tag open, attributes,
 * plain or self-closing close, end tag, and escaped text. writeStartTag and writeEmptyTag call the
 * pieces in the order the syntax needs: open, then attributes, then close. Each low-level writer
 * returns without output when its writer or required name is null, and rethrows any failure,
 * IOException included, undeclared.
 */
package com.baidu.lifenote.xml;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;

public class XmlWriter {

    public static void writeEscapedText(final Writer writer, final String attr) {
        try {
            if (null == writer || null == attr) {
                return;
            }

            final char[] chars = attr.toCharArray();
            // Length of the pending run of plain characters ending just before i. For "a<b": at
            // '<' it writes "a" then "&lt;", and "b" is flushed after the loop.
            int prevInputChar = 0;
            String escape;
            for (int i = 0; i < chars.length; i++) {
                escape = null;
                // These are the five XML special characters, so the result is valid in element
                // text and inside either kind of quoted attribute.
                switch (chars[i]) {
                    case '\"':
                        escape = "&quot;";
                        break;
                    case '&':
                        escape = "&amp;";
                        break;
                    case '\'':
                        escape = "&apos;";
                        break;
                    case '>':
                        escape = "&gt;";
                        break;
                    case '<':
                        escape = "&lt;";
                        break;
                    default:
                        prevInputChar++;
                        break;
                }

                if (null != escape) {
                    if (prevInputChar > 0) {
                        // The run starts prevInputChar places before i. For "ab&c", at i=2 it
                        // writes chars[0..2), "ab", and then "&amp;".
                        writer.write(chars, i - prevInputChar, prevInputChar);
                        prevInputChar = 0;
                    }
                    writer.write(escape);
                }
            }

            if (prevInputChar > 0) {
                // Flushes the run that reaches the end of the input; for "ab&c" that is "c", from
                // offset 4 - 1 = 3.
                writer.write(chars, chars.length - prevInputChar, prevInputChar);
            }
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    public static void writeAttribute(final Writer writer, final String name, final String value) {
        try {
            if (null == writer || null == name) {
                return;
            }

            // The leading space separates this attribute from the tag name or from the previous
            // attribute.
            writer.append(' ');
            writer.append(name);
            writer.append('=');
            if (null == value) {
                // A null value becomes an empty single-quoted value, name=''. Other values are
                // double-quoted and escaped, so an embedded quote becomes &quot;.
                writer.append('\'').append('\'');
            } else {
                writer.append('\"');
                writeEscapedText(writer, value);
                writer.append('\"');
            }
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    public static void writeAttributes(final Writer writer, final Map attrs) {
        if (null != attrs) {
            String attrName, attrValue;
            // Attributes come out in the map's iteration order, which for a HashMap is not the
            // input order. Keys and values are cast to String, so values of other types throw
            // ClassCastException.
            for (Iterator it = attrs.entrySet().iterator(); it.hasNext();) {
                Map.Entry attr = (Map.Entry) it.next();
                attrName = (String) attr.getKey();
                attrValue = (String) attr.getValue();

                writeAttribute(writer, attrName, attrValue);
            }
        }
    }

    public static void writeStartTagOpen(final Writer writer, final String name) {
        try {
            if (null == writer || null == name) {
                return;
            }

            writer.append('<');
            writer.append(name);
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    public static void writeTagClose(final Writer writer) {
        try {
            if (null == writer) {
                return;
            }

            writer.append('>');
        } catch (Throwable e) {

            throw rethrowUnchecked(e);
        }
    }

    /**
     * Declares IOException, so callers such as ElementWriter.writeEndTag must declare or catch it,
     * even though failures are rethrown undeclared anyway.
     */
    public static void writeEndTag(final Writer writer, final String name) throws IOException {
        try {
            if (null == writer || null == name) {
                return;
            }

            writer.append('<').append('/').append(name).append('>');
        } catch (Throwable e) {

            throw rethrowUnchecked(e);
        }
    }

    public static void writeEmptyTagClose(final Writer writer) {
        try {
            if (null == writer) {
                return;
            }

            writer.append('/').append('>');
        } catch (Throwable e) {

            throw rethrowUnchecked(e);
        }
    }

    /**
     * Leaves the element open; the caller closes it later with writeEndTag.
     */
    public static void writeStartTag(final Writer writer, final String tag, final Map attrs) {
        writeStartTagOpen(writer, tag);
        writeAttributes(writer, attrs);
        writeTagClose(writer);
    }

    /**
     * Writes the self-closing form, for example <br a="1"/>, and no end tag follows it.
     */
    public static void writeEmptyTag(final Writer writer, final String tag, final Map attrs) {
        writeStartTagOpen(writer, tag);
        writeAttributes(writer, attrs);
        writeEmptyTagClose(writer);
    }

    /** Rethrows any throwable, checked ones included, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
