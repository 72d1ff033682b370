/*
 * Login step that runs a user-login merger for the account and maps its result onto the owning
 * job. For non-implicit logins, next() first requires a top activity, its managed context and a
 * reader feature, and fails with an empty cause if any is missing. When no IMEI hash is stored,
 * the merge is skipped and the job succeeds at once. Otherwise the merger is registered as an
 * activity lifecycle monitor and started. This object, as its listener, then moves the job to
 * success or fail and unregisters the merger.
 */
package com.evlerio.reader.domain.account.login;

import android.app.Activity;
import android.text.TextUtils;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.ui.account.merge.AnonymousMerger;
import com.evlerio.reader.ui.account.merge.UserLoginMerger;

public class MergeState implements LoginProcessState, Account.LoginListener {

    private final AnonymousMerger merger;
    private final Account mMiAccount;
    private final LoginJob mLoginJob;
    private final boolean isImplicit;

    public MergeState(Account miAccount, LoginJob loginJob) {
        this(miAccount, loginJob, false);
    }

    public MergeState(Account miAccount, LoginJob loginJob, boolean isImplicit) {
        mMiAccount = miAccount;
        mLoginJob = loginJob;

        // The merger is bound to the top activity at construction time, not when next() runs.
        merger = new UserLoginMerger(DkApp.get().getTopActivity(), mMiAccount, this);

        this.isImplicit = isImplicit;
    }

    @Override
    public void next() {
        if (!isImplicit) {
            Activity mainActivity = DkApp.get().getTopActivity();
            if (mainActivity == null) {
                onLoginError(mMiAccount, "");
                return;
            }
            ManagedContextBase managedContextBase = ManagedContext.of(mainActivity);
            if (managedContextBase == null) {
                onLoginError(mMiAccount, "");
                return;
            }

            ReaderFeature readerFeature = managedContextBase.queryFeature(ReaderFeature.class);
            if (readerFeature == null) {
                onLoginError(mMiAccount, "");
                return;
            }
        }

        if (TextUtils.isEmpty(AccountManager.get().getImeiMd5())) {
            onLoginOk(mMiAccount);
        } else {
            DkApp.get().addActivityLifecycleMonitor(merger);
            merger.start();
        }
    }

    @Override
    public void onLoginOk(Account account) {
        // The job is moved on before the monitor is removed, so the success step's listener runs
        // while the merger is still registered.
        mLoginJob.setState(mLoginJob.getSuccessState());
        DkApp.get().removeActivityLifecycleMonitor(merger);
    }

    @Override
    public void onLoginError(Account account, String cause) {
        LoginFailState failState = mLoginJob.getFailState();
        failState.setCause(cause);
        mLoginJob.setState(failState);
        DkApp.get().removeActivityLifecycleMonitor(merger);
    }
}
