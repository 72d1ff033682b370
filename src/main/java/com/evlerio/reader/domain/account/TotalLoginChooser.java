/*
 * Chooses how to log in. start asks AccountManager for the available login method names and moves
 * onto the main thread. It then either logs in directly when exactly one method exists or shows a
 * choice dialog over the top activity. The listener given to the factory receives the final
 * success or error in both paths.
 */
package com.evlerio.reader.domain.account;

import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.ParamRunnable;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.domain.account.dialog.ChooseLoginMethodCreator;

import java.util.List;

public class TotalLoginChooser implements LoginChooser {

    private final Account.LoginListener mListener;

    private TotalLoginChooser(Account.LoginListener listener) {
        mListener = listener;
    }

    public static class Factory implements LoginChooserFactory<TotalLoginChooser> {
        @Override
        public TotalLoginChooser build(Account.LoginListener loginListener) {
            return new TotalLoginChooser(loginListener);
        }
    }

    @Override
    public void start() {
        AccountManager.get().listLoginMethods(new ParamRunnable<List<String>>() {
            @Override
            public void run(final List<String> method) {
                // The dialog step is posted through MainThread.run because the method list may
                // arrive on another thread, and showing a dialog needs the UI thread.
                MainThread.run(new Runnable() {
                    @Override
                    public void run() {
                        showChooseLoginTypeDialog(null, method, mListener);
                    }
                });
            }
        });
    }

    private void showChooseLoginTypeDialog(String phone, List<String> method, Account.LoginListener listener) {
        // A single method skips the dialog: "MI_LOCAL" triggers local login, and any other lone
        // value falls through to system login. An empty list has size 0 and so still opens the
        // dialog.
        if (method.size() == 1) {

            if (method.contains("MI_LOCAL")) {
                AccountManager.get().loginLocalMiAccount(listener);
            } else {
                AccountManager.get().loginSystemMiAccount(listener);
            }
        } else {
            // The phone argument is always null when reached from start.
            ChooseLoginMethodCreator.get().show(DkApp.get().getTopActivity(), phone, method, new Account.LoginListener() {
                @Override
                public void onLoginOk(Account account) {
                    // Success reports the stored PersonalAccount, not the account the dialog
                    // passed back.
                    listener.onLoginOk(AccountManager.get().getAccount(PersonalAccount.class));
                }

                @Override
                public void onLoginError(Account account, String reason) {
                    // On failure, pending unmerged data on both the MiAccount and the
                    // MiGuestAccount is cleared before the error is forwarded.
                    AccountManager.get().getAccount(MiAccount.class).clearUnmergedData();
                    AccountManager.get().getAccount(MiGuestAccount.class).clearUnmergedData();
                    listener.onLoginError(account, reason);
                }
            });
        }
    }
}
