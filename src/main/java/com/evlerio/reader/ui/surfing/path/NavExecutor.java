/*
 * Pushes a Controller onto the page stack through the ReaderFeature of the ManagedContext,
 * optionally only after an account query succeeds. Navigators call one of its three public
 * methods. The two account variants wrap showPage in an AccountManager listener. The push happens
 * from the success callback, while the error callback only posts nextRunnable to the main thread.
 */
package com.evlerio.reader.ui.surfing.path;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.sys.MainThread;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.AccountManager;

public class NavExecutor {
    private final ManagedContext mContext;

    public NavExecutor(ManagedContext context) {
        mContext = context;
    }

    public void showPageWithAccount(final Class<? extends Account> accountCls, final Controller controller, final boolean smoothly, final Runnable nextRunnable) {
        // A null account class skips the query and shows the page at once.
        if (accountCls == null) {
            showPage(controller, smoothly, nextRunnable);
        } else {
            AccountManager.get().queryAccount(accountCls, new AccountManager.QueryAccountListener() {
                @Override
                public void onQueryAccountOk(Account account) {
                    showPage(controller, smoothly, nextRunnable);
                }

                @Override
                public void onQueryAccountError(Account account, String errorMsg) {
                    // On a failed query no page is pushed; the caller's continuation still runs
                    // later on the main thread.
                    MainThread.runLater(nextRunnable);
                }
            });
        }
    }

    /**
     * Same as showPageWithAccount, but for the user account. Any Throwable from showPage inside
     * the success callback is caught, and nextRunnable then runs later on the main thread.
     */
    public void showPageWithUserAccount(final Controller controller, final boolean smoothly, final Runnable nextRunnable) {
        AccountManager.get().queryUserAccount(new AccountManager.QueryAccountListener() {
            @Override
            public void onQueryAccountOk(Account account) {
                try {
                    showPage(controller, smoothly, nextRunnable);
                } catch (Throwable ignore) {
                    MainThread.runLater(nextRunnable);
                }
            }

            @Override
            public void onQueryAccountError(Account account, String errorMsg) {
                MainThread.runLater(nextRunnable);
            }
        });
    }

    public void showPage(Controller controller, boolean smoothly, Runnable nextRunnable) {
        // In smooth mode nextRunnable is handed to pushPageSmoothly instead of being posted here.
        // In plain mode the page is pushed first and nextRunnable is then queued with
        // MainThread.runLater.
        if (smoothly) {
            mContext.queryFeature(ReaderFeature.class).pushPageSmoothly(controller, nextRunnable);
        } else {
            mContext.queryFeature(ReaderFeature.class).pushPage(controller);
            MainThread.runLater(nextRunnable);
        }
    }
}
