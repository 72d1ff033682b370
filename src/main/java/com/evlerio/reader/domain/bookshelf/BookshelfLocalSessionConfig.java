/*
 * Holds one shared web session configuration for local bookshelf requests, which run in order on a
 * private queue named after this class and skip the cache both on first read and on delayed reads.
 */
package com.evlerio.reader.domain.bookshelf;

import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.common.webservices.WebSessionConfig;

public class BookshelfLocalSessionConfig {
    private static final String PRIVATE_SEQ_QUEUE = BookshelfLocalSessionConfig.class.getName();

    public final static WebSessionConfig VALUE = new WebSessionConfig.Builder()
            .queueName(PRIVATE_SEQ_QUEUE)
            .cacheStrategy(WebSession.CacheStrategy.DO_NOT_USE_CACHE)
            .delayCacheStrategy(WebSession.CacheStrategy.DO_NOT_USE_CACHE)
            .build();
}
