/*
 * Specializes the merge flow for a login the user starts. Declining the merge still completes the
 * login, only without clearing the anonymous account. Its dialog names the unmerged data in the
 * title and the anonymous account's alias in the prompt.
 */
package com.evlerio.reader.ui.account.merge;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Nullable;

import com.evlerio.core.app.OkNoCancelDialog;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.AnonymousAccount;
import com.evlerio.reader.domain.account.UnmergedData;
import com.evlerio.reader.ui.general.ConfirmDialogBox;
import com.evlerio.readercore.R;

public class UserLoginMerger extends AnonymousMerger {

    public UserLoginMerger(Context context, Account account, Account.LoginListener callback) {
        super(context, account, callback, new DialogFactory());
    }

    @Override
    public void onNo(OkNoCancelDialog dialog) {
        // Declining counts as success: proceed(false) reports the login as ok and keeps the
        // anonymous account.
        proceed(false);
    }

    static class DialogFactory implements MergeDialogBoxFactory {

        @Nullable
        @Override
        public ConfirmDialogBox build(UnmergedData unmergedData, com.evlerio.core.app.OkNoCancelDialog.OnOkNoCancelListener listener) {
            Activity top = DkApp.get().getTopActivity();
            // Returning null makes merge() in the base class report an error instead of showing a
            // dialog.
            if (top == null) {
                return null;
            }
            // The prompt dereferences this account and its detail, so both must be non-null when
            // the dialog is built.
            AnonymousAccount anonymousAccount = AccountManager.get().getAccount(AnonymousAccount.class);
            ConfirmDialogBox dialog = new ConfirmDialogBox(top);
            dialog.setTitle(DkApp.get().getString(R.string.account__merge__title, unmergedData.getName()));
            dialog.setPrompt(DkApp.get().getString(R.string.account__merge__prompt, anonymousAccount.getAccountDetail().getAliasName()));
            dialog.setOkLabel(R.string.account__merge__merge);
            dialog.setNoLabel(R.string.account__merge__cancel);
            dialog.setCancelOnBack(false);
            dialog.setCancelOnTouchOutside(false);
            dialog.open(listener);
            return dialog;
        }
    }
}
