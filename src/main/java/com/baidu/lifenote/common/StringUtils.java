package com.baidu.lifenote.common;

import android.text.TextUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLEncoder;

/**
 * Static helpers for checking, trimming, encoding and reading text.
 */
public final class StringUtils {

    /**
     * Equivalent to null || "null" || text.trim().isEmpty().
     * 
     * @param text the text to check.
     * @return {@literal true} if it {@literal null} or whitespace.
     */
    public static boolean isBlank(final String text) {
        // The literal string "null" counts as blank, as do null and whitespace-only text.
        return null != text && !text.equals("null") ? TextUtils.isEmpty(text.trim()) : true;
    }

    /**
     * Removes white space characters from the beginning of text.
     * 
     * @param text the text to trim.
     * @return String without white space at the beginning
     */
    public static CharSequence trimStart(final CharSequence text) {
        if (null == text) {
            return "";
        }

        int i = 0;
        // i stops at the first non-whitespace character. If the text is all whitespace, i equals
        // length and the result is empty.
        for (final int len = text.length(); i < len; i++) {
            if (!Character.isWhitespace(text.charAt(i))) {
                break;
            }
        }

        // Returns the same instance when nothing needs trimming.
        return i == 0 ? text : text.subSequence(i, text.length());
    }

    /**
     * Removes white space characters from the end of text.
     * 
     * @param text the text to trim.
     * @return String without white space at the end
     */
    public static CharSequence trimEnd(final CharSequence text) {
        if (null == text) {
            return "";
        }

        // If the text is all whitespace, the loop ends with i = -1, giving subSequence(0, 0).
        int i = text.length() - 1;
        for (; i >= 0; i--) {
            if (!Character.isWhitespace(text.charAt(i))) {
                break;
            }
        }

        return i + 1 == text.length() ? text : text.subSequence(0, i + 1);
    }

    /**
     * Removes white space characters from both ends of text (beginning and end).
     * 
     * @param text the text to trim.
     * @return String without white space at the beginning and at the end
     */
    public static CharSequence trim(final CharSequence text) {

        // Null gives "". Each step returns its input unchanged when there is nothing to trim.
        return trimStart(trimEnd(text));
    }

    public static String urlEncode(final String src) {
        String encodeTrack = "";
        // Any failure, including a null src, is printed to stderr and yields an empty string.
        try {
            encodeTrack = URLEncoder.encode(src, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return encodeTrack;
    }

    /**
     * Returns {@literal true} if the given codepoint is either a US-ASCII lower or upper case
     * alphabetic (A through Z, a through z).
     * 
     * @param ch the character to evaluate.
     * @return {@literal true} if the character is an ASCII letter.
     */
    public static boolean isAsciiLetter(final int ch) {
        return ('A' <= ch && ch <= 'Z') || ('a' <= ch && ch <= 'z');
    }

    /**
     * Returns the first index at or after start, or -1. A start past the end also gives -1.
     */
    public static int indexOfChar(final char[] array, final int target, final int start) {
        for (int i = start, length = array.length; i < length; i++) {
            if (array[i] == target) {
                return i;
            }
        }

        return -1;
    }

    public static String readFile(final File file) throws IOException {
        try {
            // Checked exceptions such as FileNotFoundException reach the caller unchanged.
            return readText(new FileReader(file));
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    public static String readStream(final InputStream stream) {
        // Decodes with the platform default charset.
        return readText(new InputStreamReader(stream));
    }

    public static String readText(final Reader reader) {
        try {
            final char[] buf = new char[8192];
            StringBuffer sb = new StringBuffer();
            int read = 0;
            while ((read = reader.read(buf, 0, buf.length)) > 0) {
                sb.append(buf, 0, read);
            }

            // The reader is closed after a complete read, so callers must not reuse it.
            reader.close();

            return sb.toString();
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        } finally {
            try {
                reader.close();
            } catch (IOException ignored) {
                // Already failing or already closed; nothing more to do.
            }
        }
    }

    /** Rethrows any throwable, checked ones included, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
