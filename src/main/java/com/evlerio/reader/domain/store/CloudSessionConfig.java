/*
 * Holds one shared WebSessionConfig, built once at class load, whose queue name is this class's
 * fully qualified name.
 */
package com.evlerio.reader.domain.store;

import com.evlerio.reader.common.webservices.WebSessionConfig;

public class CloudSessionConfig {
    private static final String DEFAULT_SEQ_QUEUE = CloudSessionConfig.class.getName();

    public static final WebSessionConfig VALUE = new WebSessionConfig.Builder()
            .queueName(DEFAULT_SEQ_QUEUE).build();
}
