/*
 * Stand-in for the outside HTTP library com.baidu.android.common.net.ProxyHttpClient, written from
 * this project's calls: Apache's DefaultHttpClient whose routes follow the system proxy settings
 * (java.net.ProxySelector), with a close() that throws nothing.
 */
package com.baidu.android.common.net;

import android.content.Context;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;

import java.net.ProxySelector;

@SuppressWarnings("deprecation")
public class ProxyHttpClient extends DefaultHttpClient {

    public ProxyHttpClient(Context context) {
        super();
        setRoutePlanner(new ProxySelectorRoutePlanner(
                getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
    }

    /** Releases the connections. */
    @Override
    public void close() {
        getConnectionManager().shutdown();
    }
}
