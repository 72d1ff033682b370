/*
 * Opens reading notes for "personal/notes": an anonymous web page when there is no usable user
 * account, otherwise ReadingNotesController. Either one is pushed directly.
 */
package com.evlerio.reader.ui.surfing.path.navigator;

import android.net.Uri;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContext;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.store.DkServerUriConfig;
import com.evlerio.reader.ui.general.web.StorePageController;
import com.evlerio.reader.ui.personal.ReadingNotesController;
import com.evlerio.reader.ui.surfing.path.NavExecutor;
import com.evlerio.reader.ui.surfing.path.PathNavigator;

public class NoteNavigator implements PathNavigator {

    private final NavExecutor mNavExecutor;

    public NoteNavigator(NavExecutor navExecutor) {
        mNavExecutor = navExecutor;
    }

    @Override
    public void navigate(ManagedContext managedContext, Uri uri, boolean smoothly, Runnable nextRunnable) {
        Controller controller;
        // A null user account and one whose isEmpty() is true are treated alike. The null check
        // comes first, so isEmpty is not called on null.
        if (AccountManager.get().getUserAccount() == null || AccountManager.get().getUserAccount().isEmpty()) {
            StorePageController storePage = new StorePageController(managedContext);
            // The StorePageController starts loading the URL from DkServerUriConfig before it is
            // pushed onto the page stack.
            storePage.loadUrl(DkServerUriConfig.get().getAnonymousNotesUrl());
            controller = storePage;
        } else {
            controller = new ReadingNotesController(managedContext);
        }
        mNavExecutor.showPage(controller, smoothly, nextRunnable);
    }

    @Override
    public String path() {
        return "personal/notes";
    }
}
