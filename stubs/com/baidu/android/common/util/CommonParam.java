/*
 * Stand-in for the outside device-parameter library com.baidu.android.common.util.CommonParam,
 * written from this project's calls. The CUID is a stable id of this device: the upper-case MD5
 * of the Android ID, or, where there is none, of a random id kept in the library's own
 * preferences.
 */
package com.baidu.android.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public final class CommonParam {

    private static String cuid;

    private CommonParam() {
    }

    public static synchronized String getCUID(Context context) {
        if (cuid == null) {
            String id = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            if (id == null || id.length() == 0) {
                SharedPreferences prefs = context.getSharedPreferences("common_param",
                        Context.MODE_PRIVATE);
                id = prefs.getString("random_id", null);
                if (id == null) {
                    id = UUID.randomUUID().toString();
                    prefs.edit().putString("random_id", id).commit();
                }
            }
            cuid = md5(id);
        }
        return cuid;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) {
                sb.append(String.format("%02X", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
