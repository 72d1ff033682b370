/*
 * Signs in with a user id and password inside a WebSession, stores the returned account in the
 * system account manager and passes the service token to the login job, which then queries the dk
 * token. If the server asks for extra verification, the session's try step blocks while a passport
 * web page opens on the top managed activity; the page's result completes a FutureTask that the
 * step waits on for up to one hour. Any exception ends the session, and the job's fail state gets
 * the exception's message as its cause.
 */
package com.evlerio.reader.domain.account.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.util.Pair;

import com.evlerio.core.app.ManagedActivity;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.common.route.RouteUtils;
import com.evlerio.reader.common.webservices.WebSession;
import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.accountsdk.account.data.PasswordLoginParams;
import com.xiaomi.accountsdk.account.exception.IllegalDeviceException;
import com.xiaomi.accountsdk.account.exception.InvalidCredentialException;
import com.xiaomi.accountsdk.account.exception.InvalidUserNameException;
import com.xiaomi.accountsdk.account.exception.NeedCaptchaException;
import com.xiaomi.accountsdk.account.exception.NeedNotificationException;
import com.xiaomi.accountsdk.account.exception.NeedVerificationException;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.InvalidResponseException;
import com.xiaomi.passport.utils.AccountHelper;
import com.xiaomi.passport.utils.AuthenticatorUtil;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class PasswordLoginState implements LoginProcessState {
    private static final String TAG = "PasswordLoginState";
    private final String mId;
    private final String mPassword;
    private final LoginMiAccountJob mLoginJob;
    /**
     * Captured when this state is constructed, not when next() runs; if no managed activity was on
     * top at that moment, the verification step fails at once.
     */
    private final ManagedActivity mActivity = DkApp.get().getTopManagedActivity();

    public PasswordLoginState(String id, String password, LoginMiAccountJob job) {
        mLoginJob = job;
        mId = id;
        mPassword = password;
    }

    @Override
    public void next() {
        new WebSession() {
            Throwable mLoginException;
            String mToken;

            protected void onSessionTry() throws Exception {

                // The id and password are sent with the service id "reader", the same id used
                // later when trading a pass token for a service token.
                PasswordLoginParams params = new PasswordLoginParams.Builder()
                        .setUserId(mId)
                        .setPassword(mPassword)
                        .setServiceId("reader")
                        .build();

                AccountInfo accountInfo = LoginAndGetAccountInfo(params);

                mToken = accountInfo.serviceToken;

                // The system account is added or updated before the session succeeds, so it exists
                // by the time the job moves to the dk token query.
                AuthenticatorUtil.addOrUpdateAccountManager(DkApp.get(),
                        accountInfo);
            }

            protected void onSessionSucceeded() {
                mLoginJob.setServiceToken(mToken);

                mLoginJob.setState(mLoginJob.getQueryDkTokenState());
            }

            // Every branch, listed type or not, returns false; the exception is kept so that
            // onSessionFailed can report its message.
            protected boolean onSessionException(Exception e, int retryCount) {
                mLoginException = e;
                if (e instanceof AccessDeniedException) {
                    return false;
                } else if (e instanceof AuthenticationFailureException) {
                    return false;
                } else if (e instanceof InvalidResponseException) {
                    return false;
                } else if (e instanceof NeedCaptchaException) {
                    return false;
                } else if (e instanceof NeedVerificationException) {
                    return false;
                } else if (e instanceof InvalidCredentialException) {
                    return false;
                } else if (e instanceof InvalidUserNameException) {
                    return false;
                } else if (e instanceof IllegalDeviceException) {
                    return false;
                } else {
                    return false;
                }
            }

            protected void onSessionFailed() {
                LoginFailState state = mLoginJob.getFailState();
                // The stored exception's message becomes the fail cause, so the listener sees the
                // account service's text rather than a fixed label.
                state.setCause(mLoginException.getMessage());
                mLoginJob.setState(state);

                mLoginJob.setState(mLoginJob.getFailState());
            }
        }.open();
    }

    /**
     * Tries a plain password login; on NeedNotificationException it waits for the user to finish
     * the notification page, then trades the user id and pass token it returns for a service token
     * for "reader". Other exceptions reach the session unchanged.
     */
    private AccountInfo LoginAndGetAccountInfo(PasswordLoginParams params) throws Exception {
        AccountInfo accountInfo;
        try {
            accountInfo = AccountHelper.loginByPassword(params);
        } catch (NeedNotificationException e) {
            Log.v(TAG, "account need verify authentication.", e);

            Pair<String, String> result = waitAccountAuthentication(e.getNotificationUrl());

            accountInfo = AccountHelper.getServiceTokenByPassToken(result.first, result.second, "reader");
        }
        return accountInfo;
    }

    /**
     * Blocks the caller until the web page reports back or one hour passes; a timeout throws
     * TimeoutException and a failed page throws ExecutionException, and either one ends the
     * session.
     */
    private Pair<String, String> waitAccountAuthentication(String url) throws Exception {
        AccountAuthenticationTask task = new AccountAuthenticationTask(url);
        task.start();

        return task.get(1, TimeUnit.HOURS);
    }

    /**
     * A FutureTask used only as a settable result: run() is never called here, so its Callable
     * never runs, and start() completes the task through set() or setException().
     */
    private class AccountAuthenticationTask extends FutureTask<Pair<String, String>> {
        private final String mUrl;

        public AccountAuthenticationTask(String url) {
            super(new Callable<Pair<String, String>>() {
                @Override
                public Pair<String, String> call() throws Exception {
                    throw new IllegalStateException("this will never call.");
                }
            });
            mUrl = url;
        }

        public void start() {
            // Without an activity to host the page, the task fails at once, so get() throws right
            // away instead of waiting the full hour.
            if (mActivity == null) {
                setException(new IllegalStateException("ManagedActivity is null."));
                return;
            }

            RouteUtils.routeToPassportHybridWebView(mActivity, mUrl, new ManagedActivity.OnActivityResultListener() {
                @Override
                public void onActivityResult(int requestCode, int resultCode, Intent data) {
                    // On RESULT_OK the result pairs the userId and passToken extras of the
                    // returned intent; any other result code fails the task.
                    if (resultCode == Activity.RESULT_OK) {
                        String userId = data.getStringExtra("userId");
                        String passToken = data.getStringExtra("passToken");
                        set(new Pair<>(userId, passToken));
                    } else {
                        setException(new Throwable("fail authenticate account."));
                    }
                }
            });
        }
    }
}
