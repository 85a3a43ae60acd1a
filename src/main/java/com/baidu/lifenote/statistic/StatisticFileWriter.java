/*
 * Stores a text block as gzip-compressed records in a file named cr under FileUtil.getPrivateDir,
 * counting repeats instead of storing duplicates. writeFile optionally prefixes the text with the
 * device line from buildHeader, adds a version line, hashes the result and scans the file for a
 * record with that hash. A match gets its count raised and the file rewritten; otherwise a record
 * is appended or the file is created.
 */
package com.baidu.lifenote.statistic;

import android.content.Context;

import com.baidu.lifenote.common.AppInfoUtil;
import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.FileUtil;
import com.baidu.lifenote.common.GzipUtil;
import com.baidu.lifenote.common.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class StatisticFileWriter {

    private Context mContext;
    private String mStatictisBuffer;

    public StatisticFileWriter(Context context, String statictisBuffer) {
        this.mContext = context;
        this.mStatictisBuffer = statictisBuffer;
    }

    /**
     * With flush true the device line is added even when the buffer is empty, so the blank check
     * below only stops empty text when flush is false.
     */
    public final void writeFile(boolean flush) {
        String bodyBuff = mStatictisBuffer;
        if (flush) {
            bodyBuff = StatisticFileWriter.buildHeader(mStatictisBuffer);
        }

        if (StringUtils.isBlank(bodyBuff)) {
            return;
        }
        String verbuff = "version" + " = " + AppInfoUtil.getShortVersionName(mContext) + "\n";
        bodyBuff = verbuff + bodyBuff;
        String name = new StringBuilder(FileUtil.getPrivateDir()).append(File.separator).append("cr").toString();
        File fname = new File(name);
        boolean shouldCreate = false;
        int newCount = 0;
        byte buffer[] = null;
        int size = 0;
        FileOutputStream out = null;

        // The hash covers the version line too, so identical text under another app version
        // becomes a separate record.
        int newIdent = bodyBuff.hashCode();

        // 100 * 1024 = 102400 bytes; at or above that size the method returns before reading or
        // writing anything.
        if (!fname.exists() || fname.length() <= 0) {
            shouldCreate = true;
        } else if (fname.length() >= 100 * 1024) {
            // the file is full, nothing more is recorded
            return;
        } else {
            shouldCreate = false;
            try {
                FileInputStream fis = new FileInputStream(fname);

                // The whole file is read into buffer; size becomes the count actually read, and
                // stays 0 if reading fails, which skips the scan and leads to an append.
                size = fis.available();
                buffer = new byte[size];
                size = fis.read(buffer);
                fis.close();
            } catch (Exception e) {
                if (Config.enabled) {
                    e.printStackTrace();
                }
            }
            if (size > 0) {
                int pos = 0;
                int offset, ident;

                // records: 4-byte hash, 2-byte count, 4-byte body length, body
                while (pos < size) {
                    // Header fields are little-endian: bytes 78 56 34 12 at pos to pos+3 read back
                    // as 0x12345678.
                    ident = (int) (((buffer[offset = pos + 0] & 0xff))
                            | ((buffer[offset = pos + 1] & 0xff) << 8)
                            | ((buffer[offset = pos + 2] & 0xff) << 16)
                            | ((buffer[offset = pos + 3] & 0xff) << 24));

                    if (ident == newIdent) {
                        // The 2-byte count is raised by one but held at 32000, and written back
                        // into buffer so the rewrite below carries it.
                        newCount = (int) ((buffer[pos + 4] & 0xff) | ((buffer[pos + 5] & 0xff) << 8));
                        if (newCount < 32000) {
                            newCount++;
                        }
                        buffer[pos + 4] = (byte) (newCount & 0xff);
                        buffer[pos + 5] = (byte) ((newCount >> 8) & 0xff);

                        shouldCreate = false;
                        break;
                    }
                    offset = pos + 4 + 2;
                    ident = (int) (((buffer[offset + 0] & 0xff))
                            | ((buffer[offset + 1] & 0xff) << 8)
                            | ((buffer[offset + 2] & 0xff) << 16)
                            | ((buffer[offset + 3] & 0xff) << 24));
                    // Skips this record's 10-byte header and its body: a record at pos 0 with a
                    // 200-byte body puts the next one at pos 210.
                    pos = pos + 4 + 2 + 4 + ident;
                }
            }
        }

        // A new or empty file is truncated and gets one record; a matched hash truncates and
        // rewrites the updated buffer; no match opens in append mode and drops buffer so only the
        // new record is written.
        try {
            if (shouldCreate) {
                out = new FileOutputStream(fname, false);
            } else if (newCount > 0) {
                out = new FileOutputStream(fname, false);
            } else {
                out = new FileOutputStream(fname, true);
                buffer = null;
            }
        } catch (Exception e) {
            if (Config.enabled) {
                e.printStackTrace();
            }
        }

        if (out == null) {
            return;
        }

        try {
            if (buffer != null) {
                out.write(buffer);
            }
            // A new record is built only when no existing one was matched, that is while newCount
            // is still 0.
            if (newCount <= 0) {
                byte[] body = GzipUtil.compress(bodyBuff.getBytes());
                byte[] header = new byte[4 + 2 + 4];
                int offset = 0;
                int ident = newIdent;
                header[offset++] = (byte) (ident & 0xff);
                header[offset++] = (byte) ((ident >> 8) & 0xff);
                header[offset++] = (byte) ((ident >> 16) & 0xff);
                header[offset++] = (byte) ((ident >> 24) & 0xff);

                ident = 1;
                header[offset++] = (byte) (ident & 0xff);
                header[offset++] = (byte) ((ident >> 8) & 0xff);

                // The length field holds the compressed size, which the scan above uses to step
                // over the body.
                ident = body.length;
                header[offset++] = (byte) (ident & 0xff);
                header[offset++] = (byte) ((ident >> 8) & 0xff);
                header[offset++] = (byte) ((ident >> 16) & 0xff);
                header[offset++] = (byte) ((ident >> 24) & 0xff);
                out.write(header);
                out.write(body);
                out.close();
            }
        } catch (Exception e) {
            if (Config.enabled) {
                e.printStackTrace();
            }
        } finally {
            try {
                out.close();
            } catch (Exception e) {
                if (Config.enabled) {
                    e.printStackTrace();
                }
            }
        }
    }

    final static String CLIENT = "lifenote";

    /**
     * Produces a first line lifenote|k:<SDK_INT>|a:<os.arch>|n:<os.version> followed by body; a
     * null body yields the line alone, and missing system properties become empty fields.
     */
    public final static String buildHeader(String body) {
        StringBuilder sb = new StringBuilder();
        sb.append(CLIENT)
                .append("|k:").append(android.os.Build.VERSION.SDK_INT)
                .append("|a:").append(System.getProperty("os.arch", ""))
                .append("|n:").append(System.getProperty("os.version", ""))
                .append('\n');

        if (body != null) {
            sb.append(body);
        }
        return sb.toString();
    }
}
