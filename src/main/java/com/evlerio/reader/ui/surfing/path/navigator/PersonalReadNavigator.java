/*
 * Opens one of two pages for "personal/read", chosen by the statistics() flag of PersonalAccount.
 */
package com.evlerio.reader.ui.surfing.path.navigator;

import android.net.Uri;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.PersonalAccount;
import com.evlerio.reader.domain.store.DkServerUriConfig;
import com.evlerio.reader.ui.general.web.StorePageController;
import com.evlerio.reader.ui.personal.PersonalInfoController;
import com.evlerio.reader.ui.surfing.path.NavExecutor;
import com.evlerio.reader.ui.surfing.path.PathNavigator;

public class PersonalReadNavigator implements PathNavigator {

    private final NavExecutor mNavExecutor;

    public PersonalReadNavigator(NavExecutor navExecutor) {
        mNavExecutor = navExecutor;
    }

    @Override
    public void navigate(ManagedContext managedContext, Uri uri, boolean smoothly, Runnable nextRunnable) {
        // When the flag is false, a StorePageController loads the anonymous read URL and is pushed
        // at once with no account query.
        if (!AccountManager.get().getAccount(PersonalAccount.class).statistics()) {
            StorePageController storePage = new StorePageController(managedContext);
            storePage.loadUrl(DkServerUriConfig.get().getAnonymousMyReadUrl());
            mNavExecutor.showPage(storePage, smoothly, nextRunnable);
        } else {
            // When the flag is true, PersonalInfoController is shown only after the user account
            // query succeeds. A failed query shows nothing and just runs nextRunnable later.
            mNavExecutor.showPageWithUserAccount(new PersonalInfoController(managedContext), smoothly, nextRunnable);
        }
    }

    @Override
    public String path() {
        return "personal/read";
    }
}
