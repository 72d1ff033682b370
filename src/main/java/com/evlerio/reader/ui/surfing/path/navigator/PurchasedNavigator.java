/*
 * Opens a purchased-books page for "personal/purchased". The controller is chosen by whether a
 * user account exists, and it is shown only after a PersonalAccount query succeeds.
 */
package com.evlerio.reader.ui.surfing.path.navigator;

import android.net.Uri;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.PersonalAccount;
import com.evlerio.reader.ui.personal.CloudBooksController;
import com.evlerio.reader.ui.personal.PurchasedBooksControllerV4;
import com.evlerio.reader.ui.personal.StatusBarController;
import com.evlerio.reader.ui.surfing.path.NavExecutor;
import com.evlerio.reader.ui.surfing.path.PathNavigator;

public class PurchasedNavigator implements PathNavigator {

    private final NavExecutor mNavExecutor;

    public PurchasedNavigator(NavExecutor navExecutor) {
        mNavExecutor = navExecutor;
    }

    @Override
    public void navigate(ManagedContext managedContext, Uri uri, boolean smoothly, Runnable nextRunnable) {
        // No user account, or an empty one, selects PurchasedBooksControllerV4; otherwise
        // CloudBooksController is used. Both are StatusBarController, and the chosen one is built
        // before the query starts.
        StatusBarController controller = (AccountManager.get().getUserAccount() == null || AccountManager.get().getUserAccount().isEmpty())
                ? new PurchasedBooksControllerV4(managedContext)
                : new CloudBooksController(managedContext);
        // A failed PersonalAccount query leaves the controller unpushed and only runs nextRunnable
        // later on the main thread.
        mNavExecutor.showPageWithAccount(PersonalAccount.class, controller, smoothly, nextRunnable);
    }

    @Override
    public String path() {
        return "personal/purchased";
    }
}
