/*
 * Store core whose home is a web page. loadHome points the web controller at the pleasure-read
 * store home URL from the server config and logs a cold-start stage. The store type is fixed at 3.
 */
package com.evlerio.reader.ui.store;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.domain.statistics.DkReporter;
import com.evlerio.reader.domain.store.DkServerUriConfig;

public class PleasureReadStoreControllerCore extends StoreControllerCore {
    public PleasureReadStoreControllerCore(ManagedContextBase context, StorePageScrollListener listener) {
        super(context, listener);
    }

    @Override
    protected void loadHome() {
        mWebController.loadUrl(DkServerUriConfig.get().getPleasureReadStoreHomeUrl());
        DkReporter.get().logColdStartStage("pleasure_read_store", 3);
    }

    @Override
    protected int getStoreType() {
        return 3;
    }
}
