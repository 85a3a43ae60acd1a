package com.baidu.lifenote.common;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.baidu.lifenote.provider.ContentGateway;

import java.util.Locale;
import java.util.UUID;

/**
 * Static helpers for flag bits, guids, SQL selection strings and mime type detection.
 */
public final class NoteUtils {

    /**
     * Determines whether bit 0x1 is set in the given flags value.
     * 
     * @param value the flags value
     * @return {@literal true} if the bit is set
     */
    public static boolean isFlagOneSet(final long value) {
        return (value & 1L) != 0L;
    }

    /**
     * Determines whether bit 0x2 is set in the given flags value.
     * 
     * @param value the flags value
     * @return {@literal true} if the bit is set
     */
    public static boolean isFlagTwoSet(final long value) {
        return (value & 2L) != 0L;
    }

    /**
     * Determines whether the given type value equals 2.
     * 
     * @param value the type to check
     * @return {@literal true} if it is type two.
     */
    public static boolean isTypeTwo(final long value) {
        return 2L == value;
    }

    /**
     * Determines whether the given type value equals 4.
     * 
     * @param value the type to check
     * @return {@literal true} if it is type four.
     */
    public static boolean isTypeFour(final long value) {
        return 4L == value;
    }

    /**
     * 
     * @return a new random guid
     */
    public static String newGuid() {

        return UUID.randomUUID().toString();
    }

    /**
     * 
     * @return the all-zero guid
     */
    public static String emptyGuid() {
        return "00000000-0000-0000-0000-000000000000";
    }

    /**
     * @return the selection to query for active notes of a given note type.
     * @param noteTypeGuid the note type guid.
     */
    public static String noteTypeSelection(final String noteTypeGuid) {
        // Blank covers null, whitespace-only text and the literal "null". These give a null
        // selection rather than a clause that matches nothing.
        if (StringUtils.isBlank(noteTypeGuid)) {
            return null;
        }

        // The value is inlined as a quoted literal rather than bound as an argument, so quotes are
        // doubled first: a'b becomes 'a''b'.
        return "note_type_guid='" + escapeSqlLiteral(noteTypeGuid) + "' AND active=1";
    }

    /**
     * @param templateName the template name.
     * @return the selection to query for active rows with the given template name, or
     *         {@literal null} if the name is blank.
     */
    public static String templateSelection(final String templateName) {
        if (StringUtils.isBlank(templateName)) {
            return null;
        }

        return "templateName='" + escapeSqlLiteral(templateName) + "' AND active=1";
    }

    /**
     * @param guids the guid collection to form the selection clause.
     * @return the selection to query for rows with the given guids.
     */
    public static String guidInSelection(final String[] guids) {
        String selection = null;

        // A null or empty array yields null, never "guid IN ()".
        if (null != guids && guids.length != 0) {
            String arg = "";
            // Every guid but the last gets a trailing comma: {"a", "b"} gives guid IN ('a','b'). A
            // null element is concatenated as the text null.
            for (int i = 0, length = guids.length; i < length - 1; i++) {
                arg += "'" + escapeSqlLiteral(guids[i]) + "',";
            }
            arg = arg + "'" + escapeSqlLiteral(guids[guids.length - 1]) + "'";
            selection = "guid IN (" + arg + ")";
        }

        return selection;
    }

    /** Doubles single quotes so the value can sit inside a quoted SQL literal. */
    private static String escapeSqlLiteral(final String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Prefix match on the string form, so item URIs under either volume also match. uri must not
     * be null.
     */
    public static boolean isImageUri(final Uri uri) {
        return uri.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())
                || uri.toString().startsWith(MediaStore.Images.Media.INTERNAL_CONTENT_URI.toString());
    }

    public static boolean isAudioUri(final Uri uri) {
        return uri.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString())
                || uri.toString().startsWith(MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString());
    }

    public static boolean isVideoUri(final Uri uri) {
        return uri.toString().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString())
                || uri.toString().startsWith(MediaStore.Video.Media.INTERNAL_CONTENT_URI.toString());
    }

    public static boolean isImageMime(final String mime) {
        // Compares only the major type, ignoring case; a null mime returns false.
        return mime != null && mime.toLowerCase(Locale.getDefault()).startsWith("image/");
    }

    public static boolean isAudioMime(final String mime) {
        return mime != null && mime.toLowerCase(Locale.getDefault()).startsWith("audio/");
    }

    public static boolean isVideoMime(final String mime) {
        return mime != null && mime.toLowerCase(Locale.getDefault()).startsWith("video/");
    }

    public static boolean isMinIntValue(final long value) {
        return Integer.MIN_VALUE == value;
    }

    /**
     * Calculates the mime type associated with an extension.
     * 
     * @param extension the file extension.
     * @return the mime type associated with an extension, or "application/octet-stream" if
     *         none; {@literal null} for a {@literal null} extension.
     */
    public static String mimeTypeFromExtension(final String extension) {
        String ext = extension;
        if (ext == null) {
            return null;
        } else if (TextUtils.isEmpty(ext)) {
            return "application/octet-stream";
        } else {
            final MimeTypeMap map = MimeTypeMap.getSingleton();
            String mime = map.getMimeTypeFromExtension(ext);
            // Fallback for when the platform map has no entry for amr. The comparison is
            // case-sensitive, so "AMR" is not covered.
            if (TextUtils.isEmpty(mime) && "amr".equals(ext)) {
                mime = "audio/amr";
            }

            // A non-null extension never yields null: unknown extensions resolve to
            // application/octet-stream.
            return TextUtils.isEmpty(mime) ? "application/octet-stream" : mime;
        }
    }

    /**
     * Calculates the mime type for a path name.
     * 
     * @param pathName the file path.
     * @return the mime type associated with the path name's extension, or
     *         {@literal null} for a {@literal null} path.
     */
    public static String mimeTypeFromPath(final String pathName) {
        String mime = null;

        // A null path gives null without consulting the extension map.
        if (pathName != null) {
            final String ext = FileUtil.getFileExtension(pathName);
            mime = mimeTypeFromExtension(ext);
        }

        return mime;
    }

    public static String resolveMimeType(final Context context, final Uri uri) {
        String mimeType = null;

        if (uri != null) {
            mimeType = ContentGateway.getInstance(context).getType(uri);
            // A blank answer, including the string "null", falls back to guessing from the
            // extension in the URI text.
            if (StringUtils.isBlank(mimeType)) {
                mimeType = mimeTypeFromPath(uri.toString());
            }
        }

        return mimeType;
    }

    /**
     * Removes white space characters from the end of text.
     * 
     * @param text the text to trim.
     * @return String without white space at the end
     */
    public static CharSequence trimTrailing(final String text) {
        // Returns "" for null text.
        return StringUtils.trimEnd(text);
    }
}
