/*
 * Opens a ReadHistoryController for "personal/read_history", pushing it directly with no account
 * check.
 */
package com.evlerio.reader.ui.surfing.path.navigator;

import android.net.Uri;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.reader.ui.bookshelf.ReadHistoryController;
import com.evlerio.reader.ui.surfing.path.NavExecutor;
import com.evlerio.reader.ui.surfing.path.PathNavigator;

public class ReadHistoryNavigator implements PathNavigator {

    private final NavExecutor mNavExecutor;

    public ReadHistoryNavigator(NavExecutor navExecutor) {
        mNavExecutor = navExecutor;
    }

    @Override
    public void navigate(ManagedContext managedContext, Uri uri, boolean smoothly, Runnable nextRunnable) {
        // The constructor gets true and "web". These arguments are fixed here and do not depend on
        // the URI, which this navigator ignores.
        ReadHistoryController controller = new ReadHistoryController(managedContext, true, "web");
        mNavExecutor.showPage(controller, smoothly, nextRunnable);
    }

    @Override
    public String path() {
        return "personal/read_history";
    }
}
