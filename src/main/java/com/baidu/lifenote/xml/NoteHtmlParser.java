/*
 * Turns bd-note markup back into editable text. bd- elements other than bd-note are skipped and
 * div nesting is counted. Inside a div, other elements are re-emitted through ElementWriter and br
 * end tags become newlines. For "<bd-note><div>a<br/>b</div></bd-note>" the output is a, newline,
 * b: the div tags and the br start tag write nothing, and the br end tag writes the newline.
 */
package com.baidu.lifenote.xml;

import java.util.Map;

public class NoteHtmlParser extends MarkupParser {

    private ElementWriter elWriter = new ElementWriter();

    private int divDepth;

    public NoteHtmlParser() {
        this(null);
    }

    public NoteHtmlParser(final Map settings) {
        super(settings);
    }

    @Override
    protected boolean isTagAccepted(final String tag) {
        // bd-media and every other bd- tag except bd-note fail here, so MarkupParser skips them.
        return tag.equalsIgnoreCase("bd-note") || !tag.startsWith("bd-");
    }

    @Override
    protected void onStartTag(final String tag, final Map attrs) {
        if (!tag.startsWith("bd-")) {
            if (tag.equalsIgnoreCase("div")) {
                divDepth++;
            } else if (divDepth > 0) {
                // The start br is dropped because its end tag writes the newline; ElementWriter
                // would otherwise emit a self-closing br.
                if (!tag.equalsIgnoreCase("br")) {
                    elWriter.writeElement(output, tag, attrs);
                }
            }
        }
    }

    @Override
    protected void onText(final String tag, final String text) {
        try {
            // Text is written whether or not a div is open; only text whose latest start tag is a
            // bd- tag is dropped.
            if (!tag.startsWith("bd-")) {
                output.append(text);
            }
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }

    }

    @Override
    protected void onEndTag(final String tag) {
        try {
            if (!tag.startsWith("bd-")) {
                if (tag.equalsIgnoreCase("div")) {
                    divDepth--;
                } else if (divDepth > 0) {
                    if (!tag.equalsIgnoreCase("br")) {
                        elWriter.writeEndTag(output, tag);
                    } else {
                        output.append('\n');
                    }
                }
            }
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    /** Rethrows any throwable, checked ones included, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
