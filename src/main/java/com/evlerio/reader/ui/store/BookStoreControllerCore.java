/*
 * Publication-store variant of StoreControllerCore that supplies a fixed store-type code and loads
 * the publication home page into the inherited web controller.
 */
package com.evlerio.reader.ui.store;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.domain.statistics.DkReporter;
import com.evlerio.reader.domain.store.DkServerUriConfig;

public class BookStoreControllerCore extends StoreControllerCore {
    public BookStoreControllerCore(ManagedContextBase managedContextBase, StorePageScrollListener storePageScrollListener) {
        super(managedContextBase, storePageScrollListener);
    }

    @Override
    protected void loadHome() {
        // The URL is fetched from DkServerUriConfig on each load, and the cold-start stage is then
        // logged under the label pub_store.
        this.mWebController.loadUrl(DkServerUriConfig.get().getPubStoreHomeUrl());
        DkReporter.get().logColdStartStage("pub_store", 3);
    }

    @Override
    protected int getStoreType() {
        return 1;
    }
}
