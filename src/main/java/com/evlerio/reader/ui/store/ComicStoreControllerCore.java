/*
 * Comic-store variant of StoreControllerCore with a fixed store-type code. It switches the loading
 * indicator and the pull-to-refresh view to their comic styles and loads the comic home page into
 * the inherited web controller.
 */
package com.evlerio.reader.ui.store;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.ui.PullDownRefreshView;
import com.evlerio.reader.domain.statistics.DkReporter;
import com.evlerio.reader.domain.store.DkServerUriConfig;
import com.evlerio.reader.ui.general.LoadingCircleViewCore;

public class ComicStoreControllerCore extends StoreControllerCore {
    public ComicStoreControllerCore(ManagedContextBase managedContextBase, StorePageScrollListener storePageScrollListener) {
        super(managedContextBase, storePageScrollListener);
    }

    @Override
    protected int getStoreType() {
        return 5;
    }

    @Override
    protected void loadHome() {
        // The comic loading style is set before loadUrl so that the indicator shown for this load
        // already uses it.
        setLoadingStyle(LoadingCircleViewCore.LoadingStyle.COMIC);
        this.mWebController.loadUrl(DkServerUriConfig.get().getComicStoreHomeUrl());
        DkReporter.get().logColdStartStage("comic_store", 3);
    }

    @Override
    protected void setRefreshStyle() {
        // The call is skipped when no web controller exists, so calling this method early does
        // nothing instead of failing.
        if (null != this.mWebController) {
            this.mWebController.setRefreshStyle(PullDownRefreshView.RefreshStyle.COMIC);
        }
    }
}
