package com.evlerio.reader.statistic;

import com.xiaomi.stat.MiStat;
import com.xiaomi.stat.MiStatParams;
import com.xiaomi.stat.NetAvailableEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * Named events of the reader: each is recorded through the stat SDK at once (the SDK never blocks). A
 * subclass installs the shared instance (see home.domain.statistics.UmengManager); until one does, get()
 * installs this plain one, so that events are never lost to a null manager.
 */
public class UmengManager extends BaseUmengManager {

    protected UmengManager() {
    }

    public static UmengManager get() {
        synchronized (BaseUmengManager.class) {
            if (!(mSingleton instanceof UmengManager)) {
                mSingleton = new UmengManager();
            }
            return (UmengManager) mSingleton;
        }
    }

    public void onEvent(String category) {
        onEvent(category, new HashMap<String, String>());
    }

    /**
     * The action is kept under the key "action", e.g. ("V2_READING_MENU", "Search").
     */
    public void onEvent(String category, String action) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("action", action);
        onEvent(category, map);
    }

    @Override
    public void onEvent(String category, HashMap<String, String> map) {
        MiStatParams params = new MiStatParams();
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                params.putString(entry.getKey(), entry.getValue());
            }
        }
        try {
            MiStat.trackEvent(category, params);
        } catch (Throwable t) {
            // statistics never fail the caller
        }
    }

    @Override
    public void onHttpEvent(NetAvailableEvent event) {
        if (event == null) {
            return;
        }
        try {
            MiStat.trackNetAvaliable(event);
        } catch (Throwable t) {
            // statistics never fail the caller
        }
    }
}
