/*
 * Runs a QR-code login for a MiAccount as a LoginTask. Unlike the password task, the job is
 * created once in the constructor and kept. start calls init on that job, and loginCancel calls
 * cancel on the same instance.
 */
package com.evlerio.reader.domain.account;

import com.evlerio.reader.domain.account.login.MiAccountQRCodeLoginJob;
import com.evlerio.reader.domain.account.login.TokenFetcher;

public class MiAccountQRCodeLoginTask implements LoginTask<MiAccount> {
    private final MiAccount mAccount;
    private final MiAccountQRCodeLoginJob mLoginJob;

    public MiAccountQRCodeLoginTask(
            MiAccount account,
            Account.LoginListener listener,
            TokenFetcher fetcher) {
        mAccount = account;
        // The job is built here rather than in start so that start and loginCancel always act on
        // one shared job for the task's whole lifetime.
        mLoginJob = new MiAccountQRCodeLoginJob(mAccount, listener, fetcher);
    }

    @Override
    public void start() {
        mLoginJob.init();
    }

    public void loginCancel() {
        mLoginJob.cancel();
    }

    public static class Factory implements LoginTaskFactory<MiAccountQRCodeLoginTask, MiAccount> {
        private final TokenFetcher mFetcher;

        public Factory(TokenFetcher fetcher) {
            mFetcher = fetcher;
        }

        @Override
        public MiAccountQRCodeLoginTask build(MiAccount account, Account.LoginListener listener) {
            return new MiAccountQRCodeLoginTask(account, listener, mFetcher);
        }
    }
}
