/*
 * Opens the favourite book list for "personal/list", either alone or as the first tab of a two-tab
 * page. The choice depends on the bookList() flag of the PersonalAccount. Either controller is
 * pushed directly through NavExecutor.showPage with no account query.
 */
package com.evlerio.reader.ui.surfing.path.navigator;

import android.net.Uri;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContext;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.PersonalAccount;
import com.evlerio.reader.ui.general.TabPageController;
import com.evlerio.reader.ui.general.web.StorePageController;
import com.evlerio.reader.ui.store.WebPageHelper;
import com.evlerio.reader.ui.surfing.path.NavExecutor;
import com.evlerio.reader.ui.surfing.path.PathNavigator;
import com.evlerio.readercore.R;

public class BookListNavigator implements PathNavigator {

    private final NavExecutor mNavExecutor;

    public BookListNavigator(NavExecutor navExecutor) {
        mNavExecutor = navExecutor;
    }

    @Override
    public void navigate(ManagedContext managedContext, Uri uri, boolean smoothly, Runnable nextRunnable) {
        // getAccount(PersonalAccount.class) is dereferenced directly, so this path needs
        // AccountManager to return a non-null PersonalAccount.
        if (AccountManager.get().getAccount(PersonalAccount.class).bookList()) {
            TabPageController tabPageController = new TabPageController(managedContext);

            // Both pages are cast to StorePageController so that setHasTitle(false) can be applied
            // to each before they are added as tabs.
            StorePageController favListPage = (StorePageController) WebPageHelper.createFavBookListPage(managedContext);
            StorePageController bookList = (StorePageController) WebPageHelper.createRecommendPage(managedContext);

            favListPage.setHasTitle(false);
            bookList.setHasTitle(false);

            // Tabs are added in order: favourites first, recommendations second, each labelled
            // from a string resource.
            tabPageController.addTabPage(favListPage, managedContext.getString(R.string.general__shared__favourite));
            tabPageController.addTabPage(bookList, managedContext.getString(R.string.general__shared__recommend));

            mNavExecutor.showPage(tabPageController, smoothly, nextRunnable);
        } else {
            Controller controller = WebPageHelper.createFavBookListPage(managedContext);
            mNavExecutor.showPage(controller, smoothly, nextRunnable);
        }
    }

    @Override
    public String path() {
        return "personal/list";
    }
}
