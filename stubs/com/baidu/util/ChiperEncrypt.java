/*
 * Stand-in for the outside cipher library com.baidu.util.ChiperEncrypt, written from this
 * project's calls: AES (CBC, PKCS#5 padding) over javax.crypto. The output is the random 16-byte
 * IV followed by the cipher text. The key is the library's own, fixed one: data written by one
 * install can be read back by another.
 */
package com.baidu.util;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ChiperEncrypt {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private static final int IV_LENGTH = 16;

    /** Hashed into the 128-bit key. */
    private static final String KEY_SEED = "com.baidu.util.ChiperEncrypt/aes-128";

    private SecretKeySpec key;

    private SecureRandom random;

    public ChiperEncrypt() {
    }

    /** Prepares the key; must run before AESEncrypt and AESDecrypt. */
    public void ChiperInit() throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(KEY_SEED.getBytes("UTF-8"));
            key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
            random = new SecureRandom();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** IV plus cipher text of data. */
    public byte[] AESEncrypt(byte[] data) throws IOException {
        checkInit();
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(data);
            byte[] out = new byte[IV_LENGTH + body.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(body, 0, out, IV_LENGTH, body.length);
            return out;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** The plain data of what AESEncrypt produced; null when data is not such a cipher text. */
    public byte[] AESDecrypt(byte[] data) throws IOException {
        checkInit();
        if (data == null || data.length < IV_LENGTH + 16 || (data.length - IV_LENGTH) % 16 != 0) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, IV_LENGTH));
            return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (javax.crypto.BadPaddingException e) {
            return null;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Drops the key. */
    public void ChiperDestroy() {
        key = null;
        random = null;
    }

    private void checkInit() throws IOException {
        if (key == null) {
            throw new IOException("ChiperInit has not been called");
        }
    }
}
