/*
 * Serializes a note into bd-note XML: an XML declaration, the root bd-note, a div holding
 * PlainTextConverter's output for the text, then one bd-media tag per MediaRef in list order. With
 * text and one ref the result is "<?xml ...?><bd-note><div>...</div><bd-media type="t"
 * hash="h"/></bd-note>".
 */
package com.baidu.lifenote.xml;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

public class NoteXmlWriter {

    public static final String TAG = NoteXmlWriter.class.getSimpleName();

    private static final String buildBody(final String text, final List<MediaRef> mediaRefs) {

        StringBuilder sb = new StringBuilder("");

        // Null or empty text leaves out the div entirely, and a null list leaves out all media
        // tags.
        if (null != text && text.length() > 0) {
            String convertedText = PlainTextConverter.convert(text);
            sb.append("<div>").append(convertedText).append("</div>");
        }

        if (null != mediaRefs) {
            for (final MediaRef ref : mediaRefs) {
                String mediaTag = MediaTag.build(ref.type, ref.hash);
                sb.append(mediaTag);
            }
        }

        return sb.toString();
    }

    public static final void write(final Writer writer, final String content,
            final List<MediaRef> mediaRefs) throws IOException {

        try {
            // A null writer gets nothing written and the method returns quietly.
            if (null == writer) {
                return;
            }

            writer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><bd-note>");
            writer.append(buildBody(content, mediaRefs));
            writer.append("</bd-note>");
        } catch (Throwable e) {
            // IOException from the writer reaches the caller as it is.
            throw rethrowUnchecked(e);
        }
    }

    /** Rethrows any throwable, checked ones included, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
