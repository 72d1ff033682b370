package com.evlerio.reader.common.network;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 * Helpers for Apache HttpCore responses.
 */
public class HttpHelper {
    /**
     * Reads and releases the response's entity so its connection can be reused.
     */
    public static void consumeResponse(HttpResponse response) {
        if (response == null) {
            return;
        }
        final HttpEntity entity = response.getEntity();
        if (entity != null) {
            try {
                org.apache.http.util.EntityUtils.consume(entity);
            } catch (Throwable t) {
                // already released
            }
        }
    }
}
