/*
 * Shared session configuration that allows parallel requests and uses a cached response only while
 * it is fresh, for both the normal and the delayed cache strategy.
 */
package com.evlerio.reader.domain.store;

import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.common.webservices.WebSessionConfig;

public class DefaultSessionConfig {

    public static final WebSessionConfig VALUE = new WebSessionConfig.Builder()
            .isParallel(true)
            .cacheStrategy(WebSession.CacheStrategy.USE_CACHE_IF_FRESH)
            .delayCacheStrategy(WebSession.CacheStrategy.USE_CACHE_IF_FRESH)
            .build();
}
