/*
 * Sets up the female fiction store channel. It reuses NativeFictionStoreController's delegates,
 * cover sizes and preload rules, and overrides only the data factory, one extra announcement
 * delegate and the fixed channel values. Each getUIDataFactory call builds a new
 * FictionDataFactory whose two hooks return this channel's constants.
 */
package com.evlerio.reader.ui.store;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.ui.store.fiction.FictionDataFactory;
import com.evlerio.reader.ui.store.fiction.adapter.FemaleGroupAnnounceAdapterDelegate;
import com.hannesdorfmann.adapterdelegates4.AdapterDelegatesManager;

public class NativeFemaleFictionStoreController extends NativeFictionStoreController {

    public NativeFemaleFictionStoreController(ManagedContextBase context, StorePageScrollListener listener) {
        super(context, listener);
    }

    @Override
    protected UIDataFactory getUIDataFactory() {
        return new FictionDataFactory() {
            @Override
            protected int getInfiniteBookType() {
                return 949;
            }

            @Override
            protected int getRecommendModule() {
                return 14;
            }
        };
    }

    @Override
    protected void initAdapterDelegates(AdapterDelegatesManager manager) {
        // The superclass delegates are registered first, so the announcement delegate sits after
        // all the fiction ones.
        super.initAdapterDelegates(manager);
        manager.addDelegate(new FemaleGroupAnnounceAdapterDelegate());
    }

    @Override
    protected int getChannelId() {
        return 1732;
    }

    @Override
    public String getStoreName() {
        return "FemaleStore";
    }

    @Override
    public String getStoreUrl() {
        return "/hs/market/female";
    }

    @Override
    protected int getUserType() {
        return 4;
    }
}
