/*
 * Free store page controller whose only change to StoreControllerCore is loading the free store
 * home URL into the inherited web controller.
 */
package com.evlerio.reader.ui.store;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.domain.store.DkServerUriConfig;

public class FreeStoreControllerCore extends StoreControllerCore {
    public FreeStoreControllerCore(ManagedContextBase context, StorePageScrollListener listener) {
        super(context, listener);
    }

    protected void loadHome() {
        this.mWebController.loadUrl(DkServerUriConfig.get().getFreeStoreHomeUrl());
    }
}
