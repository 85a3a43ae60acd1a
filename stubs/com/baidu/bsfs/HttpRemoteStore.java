/*
 * Stand-in for the outside sync library (com.baidu.bsfs): a user's part of a remote store service
 * reached over HTTP (the protocol is described in FolderStore). 401 and 403 answers mean the
 * account was refused (AuthFailException).
 */
package com.baidu.bsfs;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

final class HttpRemoteStore implements RemoteStore {

    private final String partUrl;

    private final StorageDesc desc;

    HttpRemoteStore(String partUrl, StorageDesc desc) {
        this.partUrl = partUrl;
        this.desc = desc;
    }

    private HttpURLConnection open(String method, String resource) throws IOException {
        HttpURLConnection connection =
                (HttpURLConnection) new URL(partUrl + "/" + resource).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("Cookie", "BDUSS=" + desc.bduss);
        if (desc.deviceId != null) {
            connection.setRequestProperty("X-Device-Id", desc.deviceId);
        }
        for (Map.Entry<String, String> header : desc.httpHeaders.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        return connection;
    }

    /** The answer's body for 200, null for 404; other answers fail. */
    private static byte[] answer(HttpURLConnection connection, String key) throws IOException {
        int status = connection.getResponseCode();
        if (status == HttpURLConnection.HTTP_UNAUTHORIZED
                || status == HttpURLConnection.HTTP_FORBIDDEN) {
            throw new AuthFailException("the remote store refused the account (HTTP " + status
                    + ")");
        }
        if (status == HttpURLConnection.HTTP_CONFLICT) {
            throw new ConflictException(key);
        }
        if (status == HttpURLConnection.HTTP_NOT_FOUND) {
            return null;
        }
        if (status != HttpURLConnection.HTTP_OK) {
            throw new IOException("remote store answered HTTP " + status);
        }
        InputStream in = connection.getInputStream();
        try {
            return Files.readAll(in);
        } finally {
            in.close();
        }
    }

    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8");
    }

    @Override
    public Map<String, Item> list() throws IOException {
        HttpURLConnection connection = open("GET", "index");
        try {
            byte[] body = answer(connection, null);
            Map<String, Item> index = new TreeMap<String, Item>();
            if (body != null) {
                FolderStore.parseIndex(new JSONObject(new String(body, "UTF-8")), index);
            }
            return index;
        } catch (JSONException e) {
            throw new IOException("unreadable remote index", e);
        } finally {
            connection.disconnect();
        }
    }

    @Override
    public byte[] read(String key) throws IOException {
        HttpURLConnection connection = open("GET", "object?key=" + encode(key));
        try {
            return answer(connection, key);
        } finally {
            connection.disconnect();
        }
    }

    @Override
    public long write(String key, long base, String hash, byte[] data) throws IOException {
        HttpURLConnection connection = open("PUT", "object?key=" + encode(key) + "&base=" + base
                + "&hash=" + encode(hash));
        try {
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(data.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(data);
            } finally {
                out.close();
            }
            return version(answer(connection, key));
        } finally {
            connection.disconnect();
        }
    }

    @Override
    public long remove(String key, long base) throws IOException {
        HttpURLConnection connection = open("DELETE", "object?key=" + encode(key) + "&base="
                + base);
        try {
            return version(answer(connection, key));
        } finally {
            connection.disconnect();
        }
    }

    private static long version(byte[] body) throws IOException {
        if (body == null) {
            throw new IOException("remote store has no such part");
        }
        try {
            return new JSONObject(new String(body, "UTF-8")).getLong("v");
        } catch (JSONException e) {
            throw new IOException("unreadable remote answer", e);
        }
    }
}
