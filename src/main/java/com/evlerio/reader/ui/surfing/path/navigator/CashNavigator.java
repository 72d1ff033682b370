/*
 * Opens the page built by WebPageHelper.createCashPage for the path "personal/cash", pushing it
 * directly with no account check.
 */
package com.evlerio.reader.ui.surfing.path.navigator;

import android.net.Uri;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContext;
import com.evlerio.reader.ui.store.WebPageHelper;
import com.evlerio.reader.ui.surfing.path.NavExecutor;
import com.evlerio.reader.ui.surfing.path.PathNavigator;

public class CashNavigator implements PathNavigator {

    private final NavExecutor mNavExecutor;

    public CashNavigator(NavExecutor navExecutor) {
        mNavExecutor = navExecutor;
    }

    @Override
    public void navigate(ManagedContext managedContext, Uri uri, boolean smoothly, Runnable nextRunnable) {
        // CouponNavigator builds this same page when award_type is "2", so both paths can lead
        // here.
        Controller controller = WebPageHelper.createCashPage(managedContext);
        mNavExecutor.showPage(controller, smoothly, nextRunnable);
    }

    @Override
    public String path() {
        return "personal/cash";
    }
}
