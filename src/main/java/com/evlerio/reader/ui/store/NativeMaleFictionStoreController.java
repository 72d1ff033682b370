/*
 * Sets up the male fiction store channel. It reuses NativeFictionStoreController's delegates,
 * cover sizes and preload rules, and overrides only the data factory, one extra announcement
 * delegate and the fixed channel values. Each getUIDataFactory call builds a new
 * FictionDataFactory whose two hooks return this channel's constants.
 */
package com.evlerio.reader.ui.store;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.ui.store.fiction.FictionDataFactory;
import com.evlerio.reader.ui.store.fiction.adapter.MaleGroupAnnounceAdapterDelegate;
import com.hannesdorfmann.adapterdelegates4.AdapterDelegatesManager;

public class NativeMaleFictionStoreController extends NativeFictionStoreController {

    public NativeMaleFictionStoreController(ManagedContextBase context, StorePageScrollListener listener) {
        super(context, listener);
    }

    @Override
    protected UIDataFactory getUIDataFactory() {
        return new FictionDataFactory() {
            @Override
            protected int getInfiniteBookType() {
                return 947;
            }

            @Override
            protected int getRecommendModule() {
                return 4;
            }
        };
    }

    @Override
    protected void initAdapterDelegates(AdapterDelegatesManager manager) {
        // The superclass delegates are registered first, so this announcement delegate is appended
        // after them.
        super.initAdapterDelegates(manager);
        manager.addDelegate(new MaleGroupAnnounceAdapterDelegate());
    }

    @Override
    protected int getChannelId() {
        return 1724;
    }

    @Override
    public String getStoreName() {
        return "MaleStore";
    }

    @Override
    public String getStoreUrl() {
        return "/hs/market/male";
    }

    @Override
    protected int getUserType() {
        return 3;
    }
}
