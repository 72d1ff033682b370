/*
 * Store controller variant that loads the VIP store home URL into the inherited web controller and
 * logs a cold-start stage; it overrides the search hot-word fetch to do nothing.
 */
package com.evlerio.reader.ui.store;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.domain.statistics.DkReporter;
import com.evlerio.reader.domain.store.DkServerUriConfig;

public class VipStoreControllerCore extends StoreControllerCore {

    public VipStoreControllerCore(ManagedContextBase context, StorePageScrollListener pageScrollListener) {
        super(context, pageScrollListener);
    }

    @Override
    protected void loadHome() {
        mWebController.loadUrl(DkServerUriConfig.get().getVipStoreHomeUrl());
        DkReporter.get().logColdStartStage("vip_store", 3);
    }

    @Override
    protected void fetchSearchHotWord() {

    }
}
