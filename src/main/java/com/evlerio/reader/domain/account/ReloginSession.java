package com.evlerio.reader.domain.account;

import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.common.webservices.WebSessionConfig;

/**
 * A web session for the signed-in account. When its answer says the login went stale
 * (retryOnCondition), the account given by its uuid is logged in again in the background and the
 * work is tried once more; onAccountChange then hears the account the retry runs for.
 */
public abstract class ReloginSession extends WebSession {
    private final String mAccountUuid;
    private final WebSessionConfig mReloginConfig;
    private boolean mRetried = false;

    public ReloginSession(String accountUuid, WebSessionConfig config) {
        super(config);
        mAccountUuid = accountUuid;
        mReloginConfig = config;
    }

    public abstract void onTry() throws Exception;

    public abstract void onSucceed();

    public abstract void onFail(String error);

    /**
     * True when the answer of onTry asks for a new login and another try.
     */
    public boolean retryOnCondition() {
        return false;
    }

    public void onAccountChange(Account account) {
    }

    /**
     * Hears each exception a try throws, before the session decides whether to try again.
     */
    public void onException(Exception e) {
    }

    @Override
    protected boolean onSessionException(Exception e, int tryCount) {
        onException(e);
        return super.onSessionException(e, tryCount);
    }

    @Override
    protected final void onSessionTry() throws Exception {
        onTry();
    }

    @Override
    protected void onSessionSucceeded() {
        if (!mRetried && retryOnCondition()) {
            mRetried = true;
            relogin();
            return;
        }
        onSucceed();
    }

    @Override
    protected void onSessionFailed() {
        onFail("");
    }

    private void relogin() {
        AccountManager.get().reloginAccount(mAccountUuid, new Account.LoginListener() {
            @Override
            public void onLoginOk(Account account) {
                onAccountChange(account);
                retry();
            }

            @Override
            public void onLoginError(Account account, String error) {
                onFail(error == null ? "" : error);
            }
        }, true);
    }

    /**
     * A session runs once, so the second try runs in a new session that reports back here.
     */
    private void retry() {
        new WebSession(mReloginConfig) {
            @Override
            protected void onSessionTry() throws Exception {
                onTry();
            }

            @Override
            protected boolean onSessionException(Exception e, int tryCount) {
                onException(e);
                return super.onSessionException(e, tryCount);
            }

            @Override
            protected void onSessionSucceeded() {
                onSucceed();
            }

            @Override
            protected void onSessionFailed() {
                onFail("");
            }
        }.open();
    }
}
