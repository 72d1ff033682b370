package com.evlerio.reader.ui.store;

import com.evlerio.home.store.StoreConifg;

/**
 * The store channels whose pages are cached (DkStoreCacheManager): the channel of every store tab.
 */
public class StoreChannel {

    public static int[] getAllChannels() {
        StoreConifg[] tabs = StoreConifg.values();
        int[] ids = new int[tabs.length];
        for (int i = 0; i < tabs.length; i++) {
            ids[i] = tabs[i].getChannelId();
        }
        return ids;
    }
}
