/*
 * Login task for a MiAccount that first asks MiSdkManager whether a system account exists. If one
 * does, it hands the account and listener to an AutoLoginJob and initializes that job. Otherwise
 * it reports a login error with an empty message straight to the listener. Instances are built
 * only through the nested Factory, since the constructor is private.
 */
package com.evlerio.reader.domain.account;

import com.evlerio.core.sys.ParamRunnable;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.common.misdk.MiSdkManager;
import com.evlerio.reader.domain.account.login.AutoLoginJob;

public class AutoLoginTask implements LoginTask<MiAccount> {
    private final MiAccount mAccount;
    private final Account.LoginListener mLoginListener;

    private AutoLoginTask(MiAccount mAccount, Account.LoginListener loginListener) {
        this.mAccount = mAccount;
        this.mLoginListener = loginListener;
    }

    @Override
    public void start() {
        MiSdkManager.get(DkApp.get()).hasSystemAccount(new ParamRunnable<Boolean>() {
            @Override
            public void run(Boolean hasSystemAccount) {
                if (hasSystemAccount) {
                    AutoLoginJob autoLoginJob = new AutoLoginJob(mAccount, mLoginListener);
                    autoLoginJob.init();
                } else {
                    mLoginListener.onLoginError(mAccount, "");
                }
            }
        });
    }

    public static class Factory implements LoginTaskFactory<AutoLoginTask, MiAccount> {
        @Override
        public AutoLoginTask build(MiAccount account, Account.LoginListener loginListener) {
            return new AutoLoginTask(account, loginListener);
        }
    }
}
