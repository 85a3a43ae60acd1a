/*
 * Builds one self-closing bd-media tag from a type and a hash, or an empty string if either is
 * null.
 */
package com.baidu.lifenote.xml;

public class MediaTag {

    public static String build(final String mediaType, final String mediaHash) {

        if (null == mediaHash || null == mediaType) {
            return "";
        }

        return "<bd-media type=\"" + mediaType + "\" hash=\"" + mediaHash + "\"/>";
    }
}
