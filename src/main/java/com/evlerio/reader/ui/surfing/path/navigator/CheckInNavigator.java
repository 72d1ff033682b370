/*
 * Opens a SignInStatusController page for "personal/checkin" and reports a click event.
 */
package com.evlerio.reader.ui.surfing.path.navigator;

import android.net.Uri;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.reader.statistic.UmengManager;
import com.evlerio.reader.ui.bookshelf.SignInStatusController;
import com.evlerio.reader.ui.surfing.path.NavExecutor;
import com.evlerio.reader.ui.surfing.path.PathNavigator;

public class CheckInNavigator implements PathNavigator {

    private final NavExecutor mNavExecutor;

    public CheckInNavigator(NavExecutor navExecutor) {
        mNavExecutor = navExecutor;
    }

    @Override
    public void navigate(ManagedContext managedContext, Uri uri, boolean smoothly, Runnable nextRunnable) {
        SignInStatusController controller = new SignInStatusController(managedContext);
        mNavExecutor.showPage(controller, smoothly, nextRunnable);
        // The event is sent after showPage returns, so it is recorded on every call whether the
        // push was smooth or not. The two strings are passed to UmengManager.onEvent unchanged.
        UmengManager.get().onEvent("PERSONAL_CHECK_IN_CLICK_V2", "查看签到");
    }

    @Override
    public String path() {
        return "personal/checkin";
    }
}
