/*
 * Acts as a FutureTask that is completed from outside rather than by running its callable. start
 * registers it as an account-info listener, then on the main thread either completes it with the
 * current account info or routes the activity to login. A later account change completes it with
 * the new info, or with an AccountsException if no account is present. done removes the listener
 * once the future completes or is cancelled. The activity must be a ManagedActivity, or the login
 * route's cast fails.
 */
package com.evlerio.home.common;

import android.accounts.AccountsException;
import android.app.Activity;

import com.evlerio.core.app.ManagedActivity;
import com.evlerio.core.sys.MainThread;
import com.evlerio.home.domain.account.AccountManager;
import com.evlerio.reader.common.route.RouteUtils;
import com.evlerio.reader.services.LoginAccountInfo;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class LoginAccountFuture extends FutureTask<LoginAccountInfo> implements AccountManager.OnAccountInfoChanged {
    private final Activity mActivity;
    private final AccountManager mAccountManager;

    public LoginAccountFuture(Activity activity) {
        // The callable runs only if run() is invoked; the result comes through set or
        // setException.
        super(new Callable<LoginAccountInfo>() {
            @Override
            public LoginAccountInfo call() throws Exception {
                throw new IllegalAccessException("this should never be called");
            }
        });

        mActivity = activity;
        mAccountManager = AccountManager.get();
    }

    public LoginAccountFuture start() {
        // The listener is registered before the main-thread check, so a login that finishes after
        // the routing still completes the future.
        mAccountManager.addAccountInfoChangedListener(this);
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                LoginAccountInfo loginAccountInfo = mAccountManager.getAccountInfo();
                if (loginAccountInfo != null) {
                    set(loginAccountInfo);
                } else {
                    RouteUtils.routeToLogin((ManagedActivity) mActivity);
                }
            }
        });

        return this;
    }

    /**
     * FutureTask calls done once on any completion, including cancel, so the listener is always
     * removed.
     */
    @Override
    protected void done() {
        super.done();
        mAccountManager.removeAccountInfoChangedListener(this);
    }

    /**
     * After the first outcome, FutureTask ignores further set or setException calls, so later
     * account changes do not alter the result.
     */
    @Override
    public void onAccountInfoChanged() {
        final LoginAccountInfo loginAccountInfo = mAccountManager.getAccountInfo();
        if (loginAccountInfo != null) {
            set(loginAccountInfo);
        } else {
            setException(new AccountsException("User do not login!!!"));
        }
    }
}
