/*
 * Female-fiction variant of StoreControllerCore that supplies a fixed store-type code and loads
 * the female fiction home page into the inherited web controller.
 */
package com.evlerio.reader.ui.store;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.domain.statistics.DkReporter;
import com.evlerio.reader.domain.store.DkServerUriConfig;

public class FemaleFictionStoreControllerCore extends StoreControllerCore {
    public FemaleFictionStoreControllerCore(ManagedContextBase managedContextBase, StorePageScrollListener storePageScrollListener) {
        super(managedContextBase, storePageScrollListener);
    }

    @Override
    protected int getStoreType() {
        return 4;
    }

    @Override
    protected void loadHome() {
        // The URL comes from DkServerUriConfig on each load, and the cold-start stage is then
        // logged under the label female_serial_store.
        this.mWebController.loadUrl(DkServerUriConfig.get().getFemaleFictionStoreHomeUrl());
        DkReporter.get().logColdStartStage("female_serial_store", 3);
    }
}
