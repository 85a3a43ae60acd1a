/*
 * Gzip-compresses a byte array in memory and returns the compressed bytes, or null if any
 * exception occurs.
 */
package com.baidu.lifenote.common;

import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

public final class GzipUtil {

	public static byte[] compress(byte[] buffer) {
		byte[] result = null;
		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			GZIPOutputStream gzip = new GZIPOutputStream(output);
			gzip.write(buffer);
			// finish writes the remaining deflated data and the gzip trailer before the bytes are
			// read out.
			gzip.finish();
			gzip.close();
			result = output.toByteArray();
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
