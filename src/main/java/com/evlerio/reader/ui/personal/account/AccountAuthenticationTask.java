/*
 * Obtains an AccountInfo by sending the user through the passport web login and then trading the
 * returned token for a service token. The callable handed to FutureTask is never meant to produce
 * the result: start() does the work and completes the future itself through set or setException. A
 * caller constructs the task, calls start(), and then waits on get(). The activity that hosts the
 * web view is taken from the app's top managed activity when the task is built, not when start
 * runs.
 */
package com.evlerio.reader.ui.personal.account;

import android.app.Activity;
import android.content.Intent;

import com.evlerio.core.app.ManagedActivity;
import com.evlerio.core.sys.PooledThread;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.common.route.RouteUtils;
import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.passport.utils.AccountHelper;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class AccountAuthenticationTask extends FutureTask<AccountInfo> {
    /**
     * Captured once at construction, so a task built while no managed activity is on top fails as
     * soon as start is called.
     */
    private final ManagedActivity mActivity = DkApp.get().getTopManagedActivity();
    private final String mUrl;

    public AccountAuthenticationTask(String url) {
        // The result comes only from set/setException in start(); if run() were invoked,
        // FutureTask would catch this exception and complete the future with it.
        super(new Callable<AccountInfo>() {
            @Override
            public AccountInfo call() throws Exception {
                throw new IllegalStateException("this will never call.");
            }
        });
        this.mUrl = url;
    }

    public AccountAuthenticationTask start() {
        if (mActivity == null) {
            // The future fails at once and is still returned, so a caller waiting on get()
            // receives an ExecutionException instead of blocking.
            setException(new IllegalStateException("ManagedActivity is null."));
            return this;
        }
        RouteUtils.routeToPassportHybridWebView(mActivity, mUrl, new ManagedActivity.OnActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, final Intent data) {
                // Any result other than RESULT_OK, such as the user backing out of the web view,
                // completes the future with a failure.
                if (resultCode == Activity.RESULT_OK) {
                    final String userId = data.getStringExtra("userId");
                    final String passToken = data.getStringExtra("passToken");
                    // The token exchange is a blocking call, so it runs on a pooled thread instead
                    // of the activity-result thread; any exception it throws becomes the future's
                    // failure.
                    PooledThread.run(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                // The userId and passToken extras from the web view are traded for
                                // an AccountInfo scoped to the "reader" service.
                                AccountInfo accountInfo = AccountHelper.getServiceTokenByPassToken(userId, passToken, "reader");
                                set(accountInfo);
                            } catch (Exception e) {
                                setException(e);
                            }
                        }
                    });
                }
                else {
                    setException(new Throwable("账号身份验证失败"));
                }
            }
        });
        return this;
    }
}
