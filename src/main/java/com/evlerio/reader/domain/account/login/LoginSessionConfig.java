/*
 * Holds the web session settings for login requests: a queue named after this class's fully
 * qualified name, with caching disabled for both the normal and the delayed cache strategy.
 */
package com.evlerio.reader.domain.account.login;

import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.common.webservices.WebSessionConfig;

public class LoginSessionConfig {
    private static final String PRIVATE_SEQ_QUEUE = LoginSessionConfig.class
            .getName();

    public static final WebSessionConfig VALUE = new WebSessionConfig.Builder()
            .queueName(PRIVATE_SEQ_QUEUE)
            .cacheStrategy(WebSession.CacheStrategy.DISABLE_CACHE)
            .delayCacheStrategy(WebSession.CacheStrategy.DISABLE_CACHE)
            .build();
}
