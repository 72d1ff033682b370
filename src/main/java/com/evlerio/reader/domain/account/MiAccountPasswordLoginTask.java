/*
 * Wraps a password login for a MiAccount as a LoginTask. The nested Factory holds one TokenFetcher
 * and builds a task for each account and listener pair. start then builds a
 * MiAccountPasswordLoginJob from the stored account, fetcher and listener and calls init on it.
 */
package com.evlerio.reader.domain.account;

import com.evlerio.reader.domain.account.login.MiAccountPasswordLoginJob;
import com.evlerio.reader.domain.account.login.TokenFetcher;

public class MiAccountPasswordLoginTask implements LoginTask<MiAccount> {
    private final MiAccount mAccount;
    private final Account.LoginListener mLoginListener;
    private final TokenFetcher mTokenFetcher;

    public MiAccountPasswordLoginTask(MiAccount account, TokenFetcher tokenFetcher,
            Account.LoginListener loginListener) {
        mAccount = account;
        mLoginListener = loginListener;
        mTokenFetcher = tokenFetcher;
    }

    @Override
    public void start() {
        // Each start call builds a new job and keeps no reference to it, so calling start twice
        // runs two separate jobs and this task cannot cancel either.
        new MiAccountPasswordLoginJob(mTokenFetcher, mAccount, mLoginListener)
                .init();
    }

    public static class Factory implements
            LoginTaskFactory<MiAccountPasswordLoginTask, MiAccount> {
        private final TokenFetcher mTokenFetcher;

        public Factory(TokenFetcher tokenFetcher) {
            mTokenFetcher = tokenFetcher;
        }

        @Override
        public MiAccountPasswordLoginTask build(MiAccount account, Account.LoginListener listener) {
            return new MiAccountPasswordLoginTask(account, mTokenFetcher, listener);
        }
    }
}
