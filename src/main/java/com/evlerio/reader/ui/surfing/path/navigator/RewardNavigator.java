/*
 * Maps the route path "personal/reward" to a page. navigate builds that page through WebPageHelper
 * and hands it to the injected NavExecutor, passing the push flag and the show callback through
 * unchanged.
 */
package com.evlerio.reader.ui.surfing.path.navigator;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContext;
import com.evlerio.reader.ui.store.WebPageHelper;
import com.evlerio.reader.ui.surfing.path.NavExecutor;
import com.evlerio.reader.ui.surfing.path.PathNavigator;

public class RewardNavigator implements PathNavigator {

    @NonNull
    private final NavExecutor mNavExecutor;

    public RewardNavigator(@NonNull NavExecutor executor) {
        mNavExecutor = executor;
    }

    @Override
    public String path() {
        return "personal/reward";
    }

    @Override
    public void navigate(ManagedContext context, Uri uri, boolean push, Runnable showTask) {
        // The uri argument is never read, so every match opens the same page whatever query it
        // carries.
        Controller realFrame = WebPageHelper.createRealRewardPage(context);
        mNavExecutor.showPage(realFrame, push, showTask);
    }
}
