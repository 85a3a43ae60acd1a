/*
 * Turns byte arrays, strings, files and streams into lowercase hex digest strings. Every variant
 * ends in the byte-array or stream method, and both share one digest lookup and one hex encoder.
 * Each call asks getMessageDigest for a fresh MD5 instance, with SHA as the fallback when MD5 is
 * unavailable, so no digest state is kept between calls. Null inputs and I/O failures give an
 * empty string rather than an exception. The file variants open their own stream, and the stream
 * variant closes the stream it is given when it finishes.
 */
package com.baidu.lifenote.common;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class DigestUtil {

	private DigestUtil() {
	}

	public static final String TAG = DigestUtil.class.getSimpleName();

	private static final char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	public static String md5(byte[] data) {
		return (data == null) ? "" : toHex(getMessageDigest().digest(data));
	}

	public static String md5(String str) {
		// Hashes the string's bytes in the platform default charset.
		return (str == null) ? "" : md5(str.getBytes());
	}

	public static String md5(File file) {
		String result = "";
		try {
			result = (file == null) ? "" : md5(new FileInputStream(file), null);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static String md5WithSalt(File file, long salt) {
		String result = "";
		try {
			// The salt is hashed as its 8 big-endian bytes, after the file content.
			result = (file == null) ? "" : md5(new FileInputStream(file),
					longToBytes(salt));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static String md5(InputStream is) {
		return md5(is, null);
	}

	public static String md5(InputStream is, byte[] salt) {
		String result = "";
		if (is != null) {
			MessageDigest digest = getMessageDigest();
			BufferedInputStream bis = new BufferedInputStream(is);

			try {
				byte[] buffer = new byte[4096];
				int numRead = -1;
				while ((numRead = bis.read(buffer)) >= 0) {
					digest.update(buffer, 0, numRead);
				}

				if (salt != null) {
					digest.update(salt, 0, salt.length);
				}

				result = toHex(digest.digest());
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (bis != null) {
					try {
						bis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return result;
	}

	public static String toHex(byte[] bytes) {
		char[] resChars = new char[bytes.length * 2];
		int count = 0;
		for (byte b : bytes) {
			// Masking before the shift stops a negative byte from sign-extending: byte 0xAB gives
			// index 10 and then 11, producing "ab".
			resChars[count++] = HEX_DIGITS[(b & 0xf0) >>> 4];
			resChars[count++] = HEX_DIGITS[b & 0x0f];
		}
		return new String(resChars);
	}

	public static byte[] longToBytes(long v) {
		byte[] ret = new byte[8];
		for (int i = 0; i < ret.length; i++) {
			// Writes the most significant byte first; for example 0x0102 becomes six zero bytes
			// followed by 0x01 and 0x02.
			ret[i] = (byte) ((v >>> ((ret.length - 1 - i) * 8)) & 0xffL);
		}
		return ret;
	}

	private static MessageDigest getMessageDigest() {
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			try {
				digest = MessageDigest.getInstance("SHA");
			} catch (NoSuchAlgorithmException ex) {
				ex.printStackTrace();
			}
		}
		return digest;
	}
}
