package com.evlerio.reader.domain.account.login;

import android.text.TextUtils;

import com.evlerio.reader.DkApp;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.MiAccount;
import com.evlerio.reader.ui.account.merge.AnonymousMerger;
import com.evlerio.reader.ui.account.merge.AutoLoginMerger;

/**
 * The merge step of an automatic login: the auto-login merger asks whether to merge the anonymous
 * data into the account found on the device, or to switch to a local login instead.
 */
public class AutoLoginMergeState implements LoginProcessState, Account.LoginListener {
    private final MiAccount mMiAccount;
    private final LoginJob mLoginJob;
    private final AnonymousMerger mMerger;

    public AutoLoginMergeState(MiAccount miAccount, LoginJob loginJob) {
        mMiAccount = miAccount;
        mLoginJob = loginJob;
        mMerger = new AutoLoginMerger(DkApp.get(), mMiAccount, this);
    }

    @Override
    public void next() {
        // With no device hash there is no anonymous data to merge.
        if (TextUtils.isEmpty(AccountManager.get().getImeiMd5())) {
            onLoginOk(mMiAccount);
            return;
        }
        DkApp.get().addActivityLifecycleMonitor(mMerger);
        mMerger.start();
    }

    @Override
    public void onLoginOk(Account account) {
        mLoginJob.setState(mLoginJob.getSuccessState());
        DkApp.get().removeActivityLifecycleMonitor(mMerger);
    }

    @Override
    public void onLoginError(Account account, String cause) {
        LoginFailState failState = mLoginJob.getFailState();
        failState.setCause(cause);
        mLoginJob.setState(failState);
        DkApp.get().removeActivityLifecycleMonitor(mMerger);
    }
}
