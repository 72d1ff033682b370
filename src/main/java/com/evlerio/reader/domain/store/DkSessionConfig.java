package com.evlerio.reader.domain.store;

import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.common.webservices.WebSessionConfig;

public class DkSessionConfig {
    public static final WebSessionConfig VALUE;

    /**
     * The class name serves as the queue name, giving the store sessions a queue of their own.
     */
    private static final String PRIVATE_SEQ_QUEUE = DkSessionConfig.class.getName();

    static {
        VALUE = new WebSessionConfig.Builder()
                .queueName(PRIVATE_SEQ_QUEUE)
                .cacheStrategy(WebSession.CacheStrategy.USE_CACHE_IF_FRESH)
                .delayCacheStrategy(WebSession.CacheStrategy.USE_CACHE_IF_FRESH)
                .build();
    }
}
