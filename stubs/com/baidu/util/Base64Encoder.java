/*
 * Stand-in for the outside encoder library com.baidu.util.Base64Encoder, written from this
 * project's calls: plain Base64 (URL-safe alphabet, no padding, no line breaks, so the result can
 * sit in a query string as it is).
 */
package com.baidu.util;

import android.util.Base64;

import java.nio.charset.Charset;

public final class Base64Encoder {

    private Base64Encoder() {
    }

    /** The encoding version; above 0 tells the server the parameters are Base64-encoded. */
    public static int B64GetVersion() {
        return 1;
    }

    /** Encodes the text's bytes in the given charset. */
    public static String B64Encode(String data, String charset) {
        byte[] bytes = data.getBytes(Charset.forName(charset));
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
