package com.evlerio.reader.common.network;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.util.HashMap;

/**
 * Hands out one Apache HTTP client per name, each with its own pooled connections.
 */
public class HttpClientManager {
    private static final HttpClientManager sInstance = new HttpClientManager();
    private final HashMap<String, DefaultHttpClient> mClients = new HashMap<>();

    public static HttpClientManager get() {
        return sInstance;
    }

    public synchronized DefaultHttpClient newHttpClient(String name) {
        DefaultHttpClient client = mClients.get(name);
        if (client == null) {
            final HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, 15 * 1000);
            HttpConnectionParams.setSoTimeout(params, 30 * 1000);
            client = new DefaultHttpClient(new PoolingClientConnectionManager(), params);
            mClients.put(name, client);
        }
        return client;
    }
}
