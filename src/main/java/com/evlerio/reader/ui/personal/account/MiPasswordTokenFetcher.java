/*
 * Gets a service token by password login inside a WebSession. onSessionTry logs in. If a captcha
 * is required, it blocks on AccountCaptchaTask, then retries with the code. If a notification
 * check is required, it waits on AccountAuthenticationTask. The resulting account is registered
 * with the account manager before onTokenFetched reports the token. A thrown exception goes to
 * onSessionException, which picks the message later passed to onError. cancel closes the session.
 */
package com.evlerio.reader.ui.personal.account;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.evlerio.reader.DkApp;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.common.webservices.WebSessionConfig;
import com.evlerio.reader.domain.account.login.TokenFetcher;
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

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class MiPasswordTokenFetcher implements TokenFetcher {

    private static final String TAG = "TokenFetcher";
    private final String mUser;
    private final String mPwd;
    private final Context mContext;
    /**
     * Set by fetch, so each fetch replaces it; cancel uses it.
     */
    private WebSession mSession;

    public MiPasswordTokenFetcher(Context context, String user, String pwd) {
        mContext = context;
        mUser = user;
        mPwd = pwd;
    }

    @Override
    public void fetch(final Callback callback) {
        final WebSessionConfig config = new WebSessionConfig.Builder()
                .queueName(this.getClass().getName())
                .build();

        mSession = new WebSession(config) {
            // Per-session results read by the success and failure callbacks.
            String mToken;
            String mErrorMessage;

            @Override
            protected void onSessionTry() throws Exception {
                final AccountInfo passport = getAccountInfo(mUser, mPwd, null, null);
                // A null result becomes a plain Exception, which matches no branch in
                // onSessionException, so onError receives whatever message was set, initially
                // null.
                if (passport == null) throw new Exception();
                mToken = passport.serviceToken;
                AuthenticatorUtil.addOrUpdateAccountManager(DkApp.get(), passport);
            }

            private AccountInfo getAccountInfo(String userName, String userPwd, String captCode, String captIck) throws Exception {
                final PasswordLoginParams.Builder builder = new PasswordLoginParams.Builder();
                builder.setUserId(userName)
                        .setPassword(userPwd)
                        .setServiceId("reader");
                // The captcha pair is added only when both parts are non-empty.
                if (!TextUtils.isEmpty(captCode) && !TextUtils.isEmpty(captIck)) {
                    builder.setCaptCode(captCode)
                            .setCaptIck(captIck);
                }
                final PasswordLoginParams params = builder.build();

                try {
                    return AccountHelper.loginByPassword(params);
                } catch (NeedCaptchaException e) {
                    //需要输入验证码，弹窗获取验证码，重新放入参数中来登录
                    Log.v(TAG, "account need enter captcha code.", e);
                    // Blocks this thread for up to one hour for the user's input, then retries
                    // recursively. Another captcha demand recurses again.
                    final Pair<String, String> codeInfo = blockingGetCaptchaCodeAndIck(e.getCaptchaUrl());
                    return getAccountInfo(userName, userPwd, codeInfo.first, codeInfo.second);
                } catch (InvalidCredentialException e) {
                    // With no captcha URL, the failure goes to onSessionException, which picks a
                    // message by getHasPwd.
                    if (TextUtils.isEmpty(e.getCaptchaUrl())) {
                        throw e;
                    }
                    // needCapcha
                    Log.v(TAG, "account need enter captcha code.", e);
                    final Pair<String, String> codeInfo = blockingGetCaptchaCodeAndIck(e.getCaptchaUrl());
                    return getAccountInfo(userName, userPwd, codeInfo.first, codeInfo.second);
                } catch (NeedNotificationException e) {
                    Log.v(TAG, "account need verify authentication.", e);
                    AccountAuthenticationTask accountAuthenticationTask = new AccountAuthenticationTask(e.getNotificationUrl());
                    Future<AccountInfo> future = accountAuthenticationTask.start();
                    // Waits up to one hour for the authentication task; a timeout or failure is
                    // thrown into onSessionException.
                    return future.get(1, TimeUnit.HOURS);
                }
            }

            @Override
            protected boolean onSessionException(Exception e, int tryCount) {
                // SocketTimeoutException is a subclass of IOException, so it must be tested first
                // to keep its own message instead of the generic network text.
                if (e instanceof SocketTimeoutException) {
                    mErrorMessage = e.getMessage();
                    return false;
                } else if (e instanceof IOException) {
                    mErrorMessage = "请检查网络连接";
                    return false;
                } else if (e instanceof AccessDeniedException) {
                    mErrorMessage = e.getMessage();
                    return false;
                } else if (e instanceof AuthenticationFailureException) {
                    mErrorMessage = e.getMessage();
                    return false;
                } else if (e instanceof InvalidResponseException) {
                    mErrorMessage = e.getMessage();
                    return false;
                } else if (e instanceof NeedCaptchaException) {
                    mErrorMessage = e.getMessage();
                    return false;
                } else if (e instanceof NeedVerificationException) {
                    mErrorMessage = e.getMessage();
                    return false;
                } else if (e instanceof NeedNotificationException) {
                    // No message is set here, so mErrorMessage keeps its previous value.
                    return false;
                } else if (e instanceof InvalidCredentialException) {
                    boolean hasPwd = ((InvalidCredentialException) e).getHasPwd();
                    if (hasPwd) {
                        mErrorMessage = "账号密码有误,请重新输入";
                    } else {
                        mErrorMessage = "您的账号暂未绑定密码,请使用手机短信登录";
                    }
                    return false;
                } else if (e instanceof InvalidUserNameException) {
                    mErrorMessage = "账号未注册";
                    return false;
                } else if (e instanceof IllegalDeviceException) {
                    mErrorMessage = e.getMessage();
                    return false;
                }
                return false;
            }

            @Override
            protected void onSessionSucceeded() {
                callback.onTokenFetched(mToken);
            }

            @Override
            protected void onSessionFailed() {
                callback.onError(mErrorMessage);
            }
        };
        mSession.open();
    }

    /**
     * Runs the captcha prompt and returns the code and ick pair, waiting up to one hour.
     */
    private Pair<String, String> blockingGetCaptchaCodeAndIck(String url) throws Exception {
        AccountCaptchaTask accountCaptchaTask = new AccountCaptchaTask(mContext, url);
        Future<Pair<String, String>> future = accountCaptchaTask.start();
        return future.get(1, TimeUnit.HOURS);
    }

    @Override
    public void cancel() {
        // mSession is null before any fetch. A session that is already cancelling is not closed
        // again.
        if (mSession != null && !mSession.isCancelling()) {
            mSession.close();
        }
    }
}
