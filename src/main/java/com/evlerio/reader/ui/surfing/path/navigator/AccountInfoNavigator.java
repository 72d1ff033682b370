/*
 * Opens a MiAccountProfileSettingsController page for "personal/account", but only once the user
 * account query succeeds.
 */
package com.evlerio.reader.ui.surfing.path.navigator;

import android.net.Uri;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContext;
import com.evlerio.reader.ui.personal.MiAccountProfileSettingsController;
import com.evlerio.reader.ui.surfing.path.NavExecutor;
import com.evlerio.reader.ui.surfing.path.PathNavigator;

public class AccountInfoNavigator implements PathNavigator {

    private final NavExecutor mNavExecutor;

    public AccountInfoNavigator(NavExecutor navExecutor) {
        mNavExecutor = navExecutor;
    }

    @Override
    public void navigate(ManagedContext managedContext, Uri uri, boolean smoothly, Runnable nextRunnable) {
        Controller controller = new MiAccountProfileSettingsController(managedContext);
        // Going through showPageWithUserAccount means a failed user account query shows nothing
        // and only runs nextRunnable later on the main thread.
        mNavExecutor.showPageWithUserAccount(controller, smoothly, nextRunnable);
    }

    @Override
    public String path() {
        return "personal/account";
    }
}
