/*
 * Opens either the coupon page or the cash page for "personal/coupons", chosen by the award_type
 * query parameter, and pushes it directly through showPage.
 */
package com.evlerio.reader.ui.surfing.path.navigator;

import android.net.Uri;
import android.text.TextUtils;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContext;
import com.evlerio.reader.ui.store.WebPageHelper;
import com.evlerio.reader.ui.surfing.path.NavExecutor;
import com.evlerio.reader.ui.surfing.path.PathNavigator;

public class CouponNavigator implements PathNavigator {

    private final NavExecutor mNavExecutor;

    public CouponNavigator(NavExecutor navExecutor) {
        mNavExecutor = navExecutor;
    }

    @Override
    public void navigate(ManagedContext managedContext, Uri uri, boolean smoothly, Runnable nextRunnable) {
        String type = uri.getQueryParameter("award_type");
        Controller controller;
        // TextUtils.isEmpty covers both a missing parameter (null) and an empty value, and both
        // fall back to the coupon page.
        if (TextUtils.isEmpty(type)) {
            controller = WebPageHelper.createCouponPage(managedContext);
        } else {
            // Only "2" selects the cash page; "1", "0", "10" and any other value reach the default
            // branch. Example: award_type=2 opens the cash page, while award_type=7 opens the
            // coupon page.
            switch (type) {
                case "2":
                    controller = WebPageHelper.createCashPage(managedContext);
                    break;
                case "1":
                case "0":
                case "10":
                default:
                    controller = WebPageHelper.createCouponPage(managedContext);
                    break;
            }
        }
        mNavExecutor.showPage(controller, smoothly, nextRunnable);
    }

    @Override
    public String path() {
        return "personal/coupons";
    }
}
