/*
 * Shared web session configuration that runs requests on a queue named after this class and turns
 * off both the cache strategy and the delay cache strategy.
 */
package com.evlerio.reader.domain.store;

import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.common.webservices.WebSessionConfig;

public class MessageSessionConfig {
	private final static String PRIVATE_SEQ_QUEUE =
			"com.evlerio.reader.domain.store.MessageSessionConfig";

	public static final WebSessionConfig VALUE =
			new WebSessionConfig.Builder().queueName(PRIVATE_SEQ_QUEUE).cacheStrategy(
					WebSession.CacheStrategy.DISABLE_CACHE).delayCacheStrategy(WebSession.CacheStrategy.DISABLE_CACHE).build();
}
