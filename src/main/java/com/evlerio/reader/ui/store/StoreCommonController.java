/*
 * Abstract base for store pages built on a linear pages controller that can navigate. Each store
 * page reports its name, hot word and URL, wakes up on request and scrolls smoothly to the top.
 */
package com.evlerio.reader.ui.store;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.app.Navigating;
import com.evlerio.reader.common.ui.LinearPagesController;

public abstract class StoreCommonController extends LinearPagesController implements Navigating {

    public StoreCommonController(ManagedContextBase context) {
        super(context);
    }

    public abstract String getStoreName();
    public abstract String getHotWord();
    public abstract void wakeUp();
    public abstract String getStoreUrl();
    public abstract void backToTopSmoothly();
}
