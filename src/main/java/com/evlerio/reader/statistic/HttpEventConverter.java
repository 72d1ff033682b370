/*
 * Turns an HTTP response into a network-availability event builder and tags it with the first
 * known URL fragment found in the response URL. from() copies the response code, retry count and
 * request start time onto the builder, and calls extract() to get the tag. match() lets callers
 * test beforehand whether a URL falls into any known group.
 */
package com.evlerio.reader.statistic;

import com.evlerio.reader.common.webservices.HttpResponse;
import com.xiaomi.stat.NetAvailableEvent;

public class HttpEventConverter {

    private static final String STORE_URL = "/store/v0/";

    private static final String DRM_URL = "/drm/v0/";

    private static final String CHECKIN_URL = "/checkin/";

    private static final String DISCOVER_URL = "/discover/user/";

    private static final String SYNC_URL = "/sync/";

    private static final String DKID_URL = "/dk_id/";

    private static final String OTHERS = "/others/";

    /**
     * match() and extract() both check these fragments in this order, so a URL that contains
     * several of them is tagged with the one listed earliest. OTHERS is not listed here, so
     * match() returns false for any URL that extract() would tag as OTHERS.
     */
    private static final String[] sUrlArray = {
            STORE_URL, DRM_URL, CHECKIN_URL, DISCOVER_URL, SYNC_URL, DKID_URL
    };

    public static NetAvailableEvent.Builder from(HttpResponse response) throws Exception {
        final NetAvailableEvent.Builder builder = new NetAvailableEvent.Builder();
        final String url = response.url();
        builder.flag(extract(url));
        builder.responseCode(response.code());
        builder.retryCount(response.retryCount());
        builder.requestStartTime(response.requestTime());
        return builder;
    }

    public static boolean match(String url) {
        for (String u : sUrlArray) {
            if (url.contains(u)) {
                return true;
            }
        }
        return false;
    }

    private static String extract(String url) {
        for (String u : sUrlArray) {
            if (url.contains(u)) {
                return u;
            }
        }
        return OTHERS;
    }
}
