package com.evlerio.reader.ui;

import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.common.webservices.WebSessionConfig;

/**
 * The sessions of the native store pages: one queue of their own; an answer is taken from the
 * cache while fresh, and a delayed reload always asks the server.
 */
public class DkNativeSessionConfig {
    private static final String PRIVATE_SEQ_QUEUE = DkNativeSessionConfig.class.getName();

    public static final WebSessionConfig VALUE = new WebSessionConfig.Builder()
            .queueName(PRIVATE_SEQ_QUEUE)
            .cacheStrategy(WebSession.CacheStrategy.USE_CACHE_IF_FRESH)
            .delayCacheStrategy(WebSession.CacheStrategy.DO_NOT_USE_CACHE)
            .build();
}
