/*
 * Supplies one shared web session configuration for local-data requests, with both the cache and
 * delayed cache strategies disabled.
 */
package com.evlerio.reader.common;

import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.common.webservices.WebSessionConfig;

/**
 * 获取本地数据的 {@link com.evlerio.reader.common.webservices.WebSessionConfig}。
 */
public class LocalSessionConfig {
    /**
     * The class name serves as a queue name private to this configuration.
     */
    private static final String PRIVATE_SEQ_QUEUE = LocalSessionConfig.class.getName();

    /** 获取本地数据的 {@link WebSessionConfig}。 */
    public static final WebSessionConfig VALUE = new WebSessionConfig.Builder()
            .queueName(PRIVATE_SEQ_QUEUE)
            .cacheStrategy(WebSession.CacheStrategy.DISABLE_CACHE)
            .delayCacheStrategy(WebSession.CacheStrategy.DISABLE_CACHE)
            .build();
}
