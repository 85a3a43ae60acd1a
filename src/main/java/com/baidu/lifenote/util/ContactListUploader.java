package com.baidu.lifenote.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.baidu.lifenote.common.AppInfoUtil;
import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.NoteLog;
import com.baidu.lifenote.service.NoteService;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the phone numbers of the contacts (display name, number, contact id) as a JSON array to
 * the contacts URL of ServerConfig.
 */
public final class ContactListUploader {

    private static final String TAG = "ContactListUploader";

    private static ContactListUploader instance = null;
    private final Context context;

    private ContactListUploader(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ContactListUploader getInstance(Context context) {
        if (instance == null) {
            instance = new ContactListUploader(context);
        }
        return instance;
    }

    /**
     * Runs on the caller's thread (NoteService's worker). Nothing is sent when there are no
     * contacts.
     */
    public void uploadContacts() {
        JSONArray contacts = new JSONArray();
        Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI,
                NoteService.CONTACT_PROJECTION, null, null, null);
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                JSONObject contact = new JSONObject();
                contact.put("name", cursor.getString(0));
                contact.put("number", cursor.getString(1));
                contact.put("contact_id", cursor.getLong(2));
                contacts.put(contact);
            }
        } catch (JSONException e) {
            NoteLog.warn(TAG, "contact skipped: " + e);
        } finally {
            cursor.close();
        }
        if (contacts.length() == 0) {
            return;
        }

        HttpURLConnection connection = null;
        try {
            byte[] body = contacts.toString().getBytes("UTF-8");
            connection = (HttpURLConnection) new URL(
                    ServerConfig.getInstance(context).getContactsUrl()).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("x-lifenote-ua", AppInfoUtil.getDeviceInfo(context));
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            int code = connection.getResponseCode();
            if (Config.enabled) {
                NoteLog.debug(TAG, "uploaded " + contacts.length() + " contacts, response " + code);
            }
        } catch (IOException e) {
            NoteLog.warn(TAG, "upload failed: " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
