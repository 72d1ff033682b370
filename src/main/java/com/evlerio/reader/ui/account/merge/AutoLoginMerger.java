/*
 * Specializes the merge flow for automatic login, with a dialog that offers merging or switching
 * accounts. Declining fails the login, drops any unmerged data kept on a UserAccount, then calls
 * loginLocalMiAccount. It also overrides onActivityStopped with an empty body, so stopping the
 * main activity does not end this flow.
 */
package com.evlerio.reader.ui.account.merge;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Nullable;

import com.evlerio.core.app.OkNoCancelDialog;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.AccountType;
import com.evlerio.reader.domain.account.UnmergedData;
import com.evlerio.reader.domain.account.UserAccount;
import com.evlerio.reader.ui.general.ConfirmDialogBox;
import com.evlerio.readercore.R;

public class AutoLoginMerger extends AnonymousMerger {

    public AutoLoginMerger(Context context, Account account, Account.LoginListener callback) {
        super(context, account, callback, new DialogFactory());
    }

    @Override
    public void onNo(OkNoCancelDialog dlg) {
        error();
        // Only a UserAccount holds unmerged data to clear, so other account types skip this step.
        if (mAccount != null && mAccount instanceof UserAccount) {
            ((UserAccount) mAccount).clearUnmergedData();
        }
        // 不合并时退出当前小米账号，切换到本地小米账号
        if (AccountManager.get().getCurrentAccountType().equals(AccountType.XIAO_MI)) {
            // The local login starts only after the logoff succeeds. If the logoff fails, the
            // current account stays in place and the login has already been reported as failed.
            AccountManager.get().logoffCurrentAccount(new Account.LogoffListener() {
                @Override
                public void onLogoffOk(Account account) {
                    AccountManager.get().loginLocalMiAccount(null);
                }

                @Override
                public void onLogoffError(Account account, String errorMessage) {
                    // do nothing
                }
            });
        } else {
            // When the current account is not of type XIAO_MI there is nothing to log off, so the
            // local login starts at once.
            AccountManager.get().loginLocalMiAccount(null);
        }
    }

    /**
     * Empty on purpose to replace the base behavior: leaving the main activity neither dismisses
     * the dialog nor reports an error.
     */
    @Override
    public void onActivityStopped(Activity activity) {

    }

    /**
     * Builds the auto-login dialog. The title and prompt come from the unmerged data's name, which
     * the prompt uses twice, and back or outside touches cannot dismiss it.
     */
    static class DialogFactory implements MergeDialogBoxFactory {

        @Nullable
        @Override
        public ConfirmDialogBox build(UnmergedData unmergedData, com.evlerio.core.app.OkNoCancelDialog.OnOkNoCancelListener listener) {
            Activity top = DkApp.get().getTopActivity();
            // With no top activity there is no window to host the dialog. Returning null makes
            // merge() report an error.
            if (top == null) {
                return null;
            }
            ConfirmDialogBox dialog = new ConfirmDialogBox(top);
            dialog.setTitle(DkApp.get().getString(R.string.account__merge__title_auto_login, unmergedData.getName()));
            dialog.setPrompt(DkApp.get().getString(R.string.account__merge__prompt_auto_login, unmergedData.getName(), unmergedData.getName()));
            dialog.setOkLabel(R.string.account__merge__merge_auto_login);
            dialog.setNoLabel(R.string.account__merge__switch_auto_login);
            dialog.setCancelOnBack(false);
            dialog.setCancelOnTouchOutside(false);
            dialog.open(listener);
            return dialog;
        }
    }
}
