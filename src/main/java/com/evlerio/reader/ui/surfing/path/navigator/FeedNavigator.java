/*
 * Opens a MessageController for "personal/message/feed", always constructed with the flag true.
 */
package com.evlerio.reader.ui.surfing.path.navigator;

import android.net.Uri;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.reader.ui.personal.MessageController;
import com.evlerio.reader.ui.surfing.path.NavExecutor;
import com.evlerio.reader.ui.surfing.path.PathNavigator;

public class FeedNavigator implements PathNavigator {

    private final NavExecutor mNavExecutor;

    public FeedNavigator(NavExecutor navExecutor) {
        mNavExecutor = navExecutor;
    }

    @Override
    public void navigate(ManagedContext managedContext, Uri uri, boolean smoothly, Runnable nextRunnable) {
        // MessageNavigator passes the result of hasUserAccount here and NotificationNavigator
        // passes false, so this path fixes the flag regardless of login state.
        MessageController controller = new MessageController(managedContext, true);
        mNavExecutor.showPage(controller, smoothly, nextRunnable);
    }

    @Override
    public String path() {
        return "personal/message/feed";
    }
}
