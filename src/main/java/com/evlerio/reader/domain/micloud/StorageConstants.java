/*
 * Shared log tag, debug-log switch and the JSON key naming the kss object in upload data.
 */
package com.evlerio.reader.domain.micloud;

public class StorageConstants {
    public static final String LOG_TAG = "micloud";
    
    public static final boolean DEBUG_LOG = false;

    public static final String JSON_TAG_KSS = "kss";
}
