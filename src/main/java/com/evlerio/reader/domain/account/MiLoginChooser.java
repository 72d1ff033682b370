/*
 * Chooses how to log in to a Mi account. It fetches the available login methods asynchronously,
 * then on the main thread drops the WeChat option. If exactly one method is left it logs in with
 * that method directly; otherwise it shows a chooser dialog. Errors from the dialog path clear
 * unmerged data on both the Mi and the guest account before being relayed.
 */
package com.evlerio.reader.domain.account;

import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.ParamRunnable;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.domain.account.dialog.ChooseLoginMethodCreator;
import com.evlerio.readercore.R;

import java.util.List;

public class MiLoginChooser implements LoginChooser {

    private final Account.LoginListener listener;

    private MiLoginChooser(Account.LoginListener listener) {
        this.listener = listener;
    }

    @Override
    public void start() {
        AccountManager.get().listLoginMethods(new ParamRunnable<List<String>>() {
            @Override
            public void run(final List<String> loginMethods) {
                // The list edit and the dialog are handed to MainThread.run, so they run on the
                // main thread whatever thread delivered the callback.
                MainThread.run(new Runnable() {
                    @Override
                    public void run() {
                        // This removes "WX_LOGIN" from the very list the callback delivered, so
                        // WeChat is never offered here.
                        loginMethods.remove("WX_LOGIN");
                        showChooseLoginTypeDialog(DkApp.get().getString(R.string.account__mi_login_view__title), loginMethods, listener);
                    }
                });
            }
        });
    }

    private void showChooseLoginTypeDialog(String title, List<String> loginMethods, final Account.LoginListener listener) {
        // If exactly one method is left, it is used without a dialog. For example,
        // ["WX_LOGIN","MI_LOCAL"] becomes ["MI_LOCAL"] and a local login runs, while any other
        // single method falls through to the system login. An empty list still takes the dialog
        // branch.
        if (loginMethods.size() == 1) {
            if (loginMethods.contains("MI_LOCAL")) {
                AccountManager.get().loginLocalMiAccount(listener);
            } else {
                AccountManager.get().loginSystemMiAccount(listener);
            }
        } else {
            ChooseLoginMethodCreator.get().show(DkApp.get().getTopActivity(), title, loginMethods,
                    new Account.LoginListener() {
                        @Override
                        public void onLoginOk(Account account) {
                            // On success the caller receives the PersonalAccount, not the account
                            // the dialog reported.
                            listener.onLoginOk(AccountManager.get().getAccount(PersonalAccount.class));
                        }

                        @Override
                        public void onLoginError(Account account, String error) {
                            // Unmerged data on both Mi accounts is cleared before the caller sees
                            // the error.
                            AccountManager.get().getAccount(MiAccount.class).clearUnmergedData();
                            AccountManager.get().getAccount(MiGuestAccount.class).clearUnmergedData();
                            listener.onLoginError(account, error);
                        }
                    });
        }
    }

    public static class Factory implements LoginChooserFactory<MiLoginChooser> {

        @Override
        public MiLoginChooser build(Account.LoginListener listener) {
            return new MiLoginChooser(listener);
        }
    }
}
