/*
 * Abstract event sink reached through a static instance. get() returns whatever a subclass stored
 * in mSingleton, and returns null until one does. Callers pass category events with key-value
 * maps, or network-availability events.
 */
package com.evlerio.reader.statistic;

import com.xiaomi.stat.NetAvailableEvent;

import java.util.HashMap;

public abstract class BaseUmengManager {

    protected static BaseUmengManager mSingleton;

    protected BaseUmengManager() {
    }

    public static BaseUmengManager get() {
        return mSingleton;
    }

    public abstract void onEvent(String category, HashMap<String, String> map);

    public abstract void onHttpEvent(NetAvailableEvent event);
}
