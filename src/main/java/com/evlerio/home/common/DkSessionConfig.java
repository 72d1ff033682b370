/*
 * Holds one shared web session configuration, built once at class load. Requests run on a queue
 * named after this class, and both cache strategies use a cached response only while it is fresh.
 */
package com.evlerio.home.common;

import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.common.webservices.WebSessionConfig;

public class DkSessionConfig {
    public static final WebSessionConfig VALUE;

    private static final String PRIVATE_SEQ_QUEUE = "com.evlerio.home.common.DkSessionConfig";

    static {
        VALUE = new WebSessionConfig.Builder()
                .queueName(PRIVATE_SEQ_QUEUE)
                .cacheStrategy(WebSession.CacheStrategy.USE_CACHE_IF_FRESH)
                .delayCacheStrategy(WebSession.CacheStrategy.USE_CACHE_IF_FRESH)
                .build();
    }
}
