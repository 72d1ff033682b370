/*
 * Login task that hands a MiAccount and its listener to a LoginSystemMiAccountJob with a
 * WaitingView. Factory is the only way to build one, since the constructor is private.
 */
package com.evlerio.reader.domain.account;

import com.evlerio.reader.domain.account.login.LoginSystemMiAccountJob;
import com.evlerio.reader.domain.account.login.WaitingView;

public class SystemMiAccountLoginTask implements LoginTask<MiAccount> {

    private final MiAccount mAccount;
    private final Account.LoginListener mLoginListener;

    private SystemMiAccountLoginTask(MiAccount account, Account.LoginListener loginListener) {
        mAccount = account;
        mLoginListener = loginListener;
    }

    public static class Factory implements LoginTaskFactory<SystemMiAccountLoginTask, MiAccount> {
        @Override
        public SystemMiAccountLoginTask build(MiAccount account, Account.LoginListener loginListener) {
            return new SystemMiAccountLoginTask(account, loginListener);
        }
    }

    @Override
    public void start() {
        // Holding the account's monitor while the job is created and initialised keeps this start
        // from overlapping other code that locks the same account object.
        synchronized (mAccount) {
            new LoginSystemMiAccountJob(mAccount, mLoginListener, new WaitingView()).init();
        }
    }

}
