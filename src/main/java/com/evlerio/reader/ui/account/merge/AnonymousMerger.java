/*
 * Drives the merge step of a login: start() asks the loader for the account status, and the loader
 * calls back into proceed, merge or error. A non-silent merge shows a confirm dialog from the
 * injected factory, and OK shows the waiting dialog and runs the merge, whose result comes back
 * through proceed or error. Both of those report to the login listener and dismiss the waiting
 * dialog when one exists. Subclasses supply onNo and the dialog factory, and stopping the main
 * activity ends the flow as a failed login.
 */
package com.evlerio.reader.ui.account.merge;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.evlerio.core.app.ActivityLifecycleMonitor;
import com.evlerio.core.app.OkNoCancelDialog;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.AnonymousAccount;
import com.evlerio.reader.domain.account.UnmergedData;
import com.evlerio.reader.ui.general.CommonDialogBox;
import com.evlerio.reader.ui.general.ConfirmDialogBox;
import com.evlerio.reader.ui.general.WaitingDialogBox;
import com.evlerio.readercore.R;

/**
 * 处理账户合并流程
 */
public abstract class AnonymousMerger implements AnonymousMergeLoader.MergeCallback, ActivityLifecycleMonitor, OkNoCancelDialog.OnOkNoCancelListener {

    protected final Context mContext;

    final Account mAccount;

    private final Account.LoginListener mLoginListener;

    private final AnonymousMergeLoader mLoader;

    /**
     * Created only when a top activity exists at construction time and null otherwise, so every
     * show and dismiss checks it first.
     */
    @Nullable
    private final WaitingDialogBox mWaitingDialogBox;

    private final MergeDialogBoxFactory mDialogFactory;

    /**
     * The confirm dialog from the last non-silent merge, kept so onActivityStopped can close it.
     * It stays null if no dialog was built.
     */
    @Nullable
    private CommonDialogBox mCommonDialogBox;

    AnonymousMerger(Context context, Account account, Account.LoginListener callback, MergeDialogBoxFactory factory) {
        mContext = context;
        mAccount = account;
        mLoginListener = callback;
        mLoader = new AnonymousMergeLoader();
        // The waiting dialog is bound to whichever activity is on top now, not when it is later
        // shown.
        if (DkApp.get().getTopActivity() != null) {
            mWaitingDialogBox = new WaitingDialogBox(DkApp.get().getTopActivity());
            mWaitingDialogBox.setMessage(context.getString(R.string.account__shared__evlerio_logging_in));
        } else {
            mWaitingDialogBox = null;
        }
        mDialogFactory = factory;
    }

    public void start() {
        mLoader.checkAccountStatus(this);
    }

    @Override
    public void proceed(boolean clearAnonymous) {
        // The anonymous account is cleared only when the flag is set and the system check passes.
        // A failed lookup is ignored, and the login is reported at the next step whatever the
        // lookup does.
        if (clearAnonymous && ReaderEnv.get().systemNoLessThanQ()) {
            AccountManager.get().queryAccount(AnonymousAccount.class, new AccountManager.QueryAccountListener() {
                @Override
                public void onQueryAccountOk(Account account) {
                    ((AnonymousAccount) account).clearAccount();
                }

                @Override
                public void onQueryAccountError(Account account, String message) {
                    // do nothing
                }
            });
        }
        // Login is reported successful whether or not anything was merged or cleared.
        mLoginListener.onLoginOk(mAccount);
        if (mWaitingDialogBox != null) {
            mWaitingDialogBox.dismiss();
        }
    }

    @Override
    public void merge(boolean silent) {
        // For a silent merge the waiting dialog is not shown again, so the merge runs without it
        // until proceed or error.
        if (mWaitingDialogBox != null) {
            mWaitingDialogBox.dismiss();
        }
        if (silent) {
            mLoader.mergeAccount(this);
        } else {
            // The factory returns null when no activity is on top; then no dialog is shown and
            // login is reported as failed.
            mCommonDialogBox = mDialogFactory.build(AccountManager.get().getUnmergedAccount(), this);
            if (mCommonDialogBox == null) {
                error();
            }
        }
    }

    @Override
    public void error() {
        // Failures reach the listener with an empty message.
        mLoginListener.onLoginError(mAccount, "");
        if (mWaitingDialogBox != null) {
            mWaitingDialogBox.dismiss();
        }
    }

    @Override
    public void onOk(OkNoCancelDialog dialog) {
        // Confirming shows the waiting dialog again, and the proceed or error that ends the merge
        // dismisses it.
        if (mWaitingDialogBox != null) {
            mWaitingDialogBox.show();
        }
        mLoader.mergeAccount(this);
    }

    /**
     * Left empty. Both factories in this package turn off cancel on back and on outside touch, so
     * the dialog closes through OK or No.
     */
    @Override
    public void onCancel(OkNoCancelDialog dialog) {

    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Only stopping the main activity ends the flow, and stops of other activities are
        // ignored.
        if (!DkApp.get().getMainActivityClass().isInstance(activity)) {
            return;
        }
        if (mCommonDialogBox != null) {
            mCommonDialogBox.dismiss();
        }
        // Reports the login as failed. error() also dismisses the waiting dialog.
        error();
        if (mWaitingDialogBox != null) {
            mWaitingDialogBox.dismiss();
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * Builds and opens the confirm dialog for the unmerged data and wires its buttons to the
     * listener. It may return null, which merge() treats as an error.
     */
    public interface MergeDialogBoxFactory {
        @Nullable
        ConfirmDialogBox build(UnmergedData unmergedData, OkNoCancelDialog.OnOkNoCancelListener listener);
    }
}
