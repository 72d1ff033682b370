/*
 * Male fiction store controller that loads the male fiction home URL, logs its own cold-start
 * stage and reports a fixed store type.
 */
package com.evlerio.reader.ui.store;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.domain.statistics.DkReporter;
import com.evlerio.reader.domain.store.DkServerUriConfig;

public class MaleFictionStoreControllerCore extends StoreControllerCore {
    public MaleFictionStoreControllerCore(ManagedContextBase context, StorePageScrollListener listener) {
        super(context, listener);
    }

    protected void loadHome() {
        this.mWebController.loadUrl(DkServerUriConfig.get().getMaleFictionStoreHomeUrl());
        DkReporter.get().logColdStartStage("male_serial_store", 3);
    }

    /**
     * Fixed at 3, the same value FictionStoreControllerCore returns for a male user.
     */
    protected int getStoreType() {
        return 3;
    }
}
