/*
 * Maps URI path strings to PathNavigator handlers and dispatches a URI to the matching one. The
 * constructor builds every navigator around one shared NavExecutor and stores it under the string
 * its path() returns. navigateTo then looks up uri.getPath() and hands that navigator the
 * ManagedContext given at construction. The map is filled only in the constructor and is not
 * changed afterwards.
 */
package com.evlerio.reader.ui.surfing.path;

import android.net.Uri;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.reader.ui.surfing.path.navigator.AccountInfoNavigator;
import com.evlerio.reader.ui.surfing.path.navigator.BookListNavigator;
import com.evlerio.reader.ui.surfing.path.navigator.CashNavigator;
import com.evlerio.reader.ui.surfing.path.navigator.CheckInNavigator;
import com.evlerio.reader.ui.surfing.path.navigator.CouponNavigator;
import com.evlerio.reader.ui.surfing.path.navigator.FavouriteNavigator;
import com.evlerio.reader.ui.surfing.path.navigator.FeedNavigator;
import com.evlerio.reader.ui.surfing.path.navigator.FeedbackNavigator;
import com.evlerio.reader.ui.surfing.path.navigator.MessageNavigator;
import com.evlerio.reader.ui.surfing.path.navigator.NoteNavigator;
import com.evlerio.reader.ui.surfing.path.navigator.NotificationNavigator;
import com.evlerio.reader.ui.surfing.path.navigator.PersonalReadNavigator;
import com.evlerio.reader.ui.surfing.path.navigator.PurchasedNavigator;
import com.evlerio.reader.ui.surfing.path.navigator.ReadHistoryNavigator;
import com.evlerio.reader.ui.surfing.path.navigator.RewardNavigator;
import com.evlerio.reader.ui.surfing.path.navigator.SettingNavigator;
import com.evlerio.reader.ui.surfing.path.navigator.TaskNavigator;

import java.util.HashMap;

public class PathNavigatorRegistry {

    private final NavExecutor mNavExecutor;

    /**
     * Keyed by each navigator's path(). HashMap.put replaces on an equal key, so if two navigators
     * returned the same path only the one registered later would remain.
     */
    private final HashMap<String, PathNavigator> mPathNavigatorHashMap = new HashMap<>();

    private final ManagedContext mManagedContext;

    /**
     * One NavExecutor is created here and passed to every navigator, so they all push pages
     * through the same ManagedContext.
     */
    public PathNavigatorRegistry(ManagedContext managedContext) {
        mManagedContext = managedContext;
        mNavExecutor = new NavExecutor(managedContext);
        PathNavigator pathNavigator = new MessageNavigator(mNavExecutor);
        mPathNavigatorHashMap.put(pathNavigator.path(), pathNavigator);

        pathNavigator = new FeedNavigator(mNavExecutor);
        mPathNavigatorHashMap.put(pathNavigator.path(), pathNavigator);

        pathNavigator = new NotificationNavigator(mNavExecutor);
        mPathNavigatorHashMap.put(pathNavigator.path(), pathNavigator);

        pathNavigator = new FavouriteNavigator(mNavExecutor);
        mPathNavigatorHashMap.put(pathNavigator.path(), pathNavigator);

        pathNavigator = new CouponNavigator(mNavExecutor);
        mPathNavigatorHashMap.put(pathNavigator.path(), pathNavigator);

        pathNavigator = new CashNavigator(mNavExecutor);
        mPathNavigatorHashMap.put(pathNavigator.path(), pathNavigator);

        pathNavigator = new FeedbackNavigator(mNavExecutor);
        mPathNavigatorHashMap.put(pathNavigator.path(), pathNavigator);

        pathNavigator = new PurchasedNavigator(mNavExecutor);
        mPathNavigatorHashMap.put(pathNavigator.path(), pathNavigator);

        pathNavigator = new RewardNavigator(mNavExecutor);
        mPathNavigatorHashMap.put(pathNavigator.path(), pathNavigator);

        pathNavigator = new TaskNavigator(mNavExecutor);
        mPathNavigatorHashMap.put(pathNavigator.path(), pathNavigator);

        pathNavigator = new NoteNavigator(mNavExecutor);
        mPathNavigatorHashMap.put(pathNavigator.path(), pathNavigator);

        pathNavigator = new SettingNavigator(mNavExecutor);
        mPathNavigatorHashMap.put(pathNavigator.path(), pathNavigator);

        pathNavigator = new CheckInNavigator(mNavExecutor);
        mPathNavigatorHashMap.put(pathNavigator.path(), pathNavigator);

        pathNavigator = new AccountInfoNavigator(mNavExecutor);
        mPathNavigatorHashMap.put(pathNavigator.path(), pathNavigator);

        pathNavigator = new PersonalReadNavigator(mNavExecutor);
        mPathNavigatorHashMap.put(pathNavigator.path(), pathNavigator);

        pathNavigator = new BookListNavigator(mNavExecutor);
        mPathNavigatorHashMap.put(pathNavigator.path(), pathNavigator);

        pathNavigator = new ReadHistoryNavigator(mNavExecutor);
        mPathNavigatorHashMap.put(pathNavigator.path(), pathNavigator);
    }

    /**
     * Returns true when a navigator is registered for the URI's path and has been invoked, and
     * false otherwise. True does not mean a page was shown, since a navigator may wait on an
     * account or privacy check or show nothing at all. When false is returned nextRunnable is not
     * run, so the caller has to handle that case itself.
     */
    public boolean navigateTo(Uri uri, boolean smoothly, Runnable nextRunnable) {
        // Matching is exact string equality on uri.getPath(), with no trimming or case folding. A
        // path of "personal/cash" reaches CashNavigator, while "personal/cash/" finds nothing. A
        // null path simply finds no entry, because HashMap.get accepts null.
        PathNavigator navigator = mPathNavigatorHashMap.get(uri.getPath());
        if (navigator == null) {
            return false;
        }
        navigator.navigate(mManagedContext, uri, smoothly, nextRunnable);
        return true;
    }

}
