/*
 * Opens a MessageController for "personal/message", passing whether a user account is present at
 * the moment of navigation.
 */
package com.evlerio.reader.ui.surfing.path.navigator;

import android.net.Uri;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.ui.personal.MessageController;
import com.evlerio.reader.ui.surfing.path.NavExecutor;
import com.evlerio.reader.ui.surfing.path.PathNavigator;

public class MessageNavigator implements PathNavigator {

    private final NavExecutor mNavExecutor;

    public MessageNavigator(NavExecutor navExecutor) {
        mNavExecutor = navExecutor;
    }

    @Override
    public void navigate(ManagedContext managedContext, Uri uri, boolean smoothly, Runnable nextRunnable) {
        // The login flag is read once here. The page gets the value from the time of the call and
        // is shown without any account query.
        boolean userLogin = AccountManager.get().hasUserAccount();
        MessageController controller = new MessageController(managedContext, userLogin);
        mNavExecutor.showPage(controller, smoothly, nextRunnable);
    }

    @Override
    public String path() {
        return "personal/message";
    }
}
