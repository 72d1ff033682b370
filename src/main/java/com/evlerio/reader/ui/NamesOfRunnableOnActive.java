/*
 * Declares two public string constants and holds no state or behaviour.
 */
package com.evlerio.reader.ui;

public class NamesOfRunnableOnActive {
    public static final String RELOAD_DATA_FROM_CACHE = "reload_data_from_cache";
    public static final String REDISPLAY_LIST = "redisplay_list";
}
