package com.evlerio.home.domain.statistics;

import com.evlerio.reader.statistic.BaseUmengManager;
import com.xiaomi.stat.NetAvailableEvent;

import java.util.HashMap;

/**
 * Analytics manager whose event hooks do nothing; startup() installs it as the shared singleton.
 */
public class UmengManager extends BaseUmengManager {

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
     * Left empty, so network and named events are dropped here.
     */
    @Override
    public void onHttpEvent(NetAvailableEvent event){

    }

    @Override
    public void onEvent(String s, HashMap<String, String> hashMap) {

    }
}
