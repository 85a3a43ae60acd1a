/*
 * Immutable pair of media type and hash that NoteXmlWriter turns into one bd-media tag.
 */
package com.baidu.lifenote.xml;

public class MediaRef {

    public final String hash;

    public final String type;

    public MediaRef(final String type, final String hash) {
        this.hash = hash;
        this.type = type;
    }
}
