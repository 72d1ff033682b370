package com.evlerio.home.domain.statistics;

import com.xiaomi.stat.NetAvailableEvent;

import java.util.HashMap;

/**
 * The home process's analytics manager; startup() installs it as the shared singleton.
 */
public class UmengManager extends com.evlerio.reader.statistic.UmengManager {

    public static void startup() {
        // A failing constructor is printed and swallowed, so startup never throws and mSingleton
        // keeps its previous value.
        try {
            mSingleton = new UmengManager();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Network and named events are recorded through the stat SDK.
     */
    @Override
    public void onHttpEvent(NetAvailableEvent event){
        super.onHttpEvent(event);
    }

    @Override
    public void onEvent(String s, HashMap<String, String> hashMap) {
        super.onEvent(s, hashMap);
    }
}
