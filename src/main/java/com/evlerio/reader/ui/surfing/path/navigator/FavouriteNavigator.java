/*
 * Opens the page built by WebPageHelper.createWishPage for the path "personal/favourite", with no
 * account check.
 */
package com.evlerio.reader.ui.surfing.path.navigator;

import android.net.Uri;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContext;
import com.evlerio.reader.ui.store.WebPageHelper;
import com.evlerio.reader.ui.surfing.path.NavExecutor;
import com.evlerio.reader.ui.surfing.path.PathNavigator;

public class FavouriteNavigator implements PathNavigator {

    private final NavExecutor mNavExecutor;

    public FavouriteNavigator(NavExecutor navExecutor) {
        mNavExecutor = navExecutor;
    }

    @Override
    public void navigate(ManagedContext managedContext, Uri uri, boolean smoothly, Runnable nextRunnable) {
        Controller controller = WebPageHelper.createWishPage(managedContext);
        // Plain showPage means the page is pushed at once. In non-smooth mode nextRunnable is then
        // posted to the main thread.
        mNavExecutor.showPage(controller, smoothly, nextRunnable);
    }

    @Override
    public String path() {
        return "personal/favourite";
    }
}
