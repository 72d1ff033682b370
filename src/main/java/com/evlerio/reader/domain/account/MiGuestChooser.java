/*
 * Runs a guest-account login behind a progress dialog and relays the result to the caller's
 * listener. The nested factory builds one chooser per listener. start() shows the dialog, asks
 * AccountManager to log in the guest account, and dismisses the dialog once the outcome has been
 * forwarded.
 */
package com.evlerio.reader.domain.account;

import com.evlerio.reader.DkApp;
import com.evlerio.reader.ui.general.WaitingDialogBox;
import com.evlerio.readercore.R;

public class MiGuestChooser implements LoginChooser {

    private final Account.LoginListener listener;

    public MiGuestChooser(Account.LoginListener listener) {
        this.listener = listener;
    }

    @Override
    public void start() {
        // The dialog sits on the current top activity, and back presses and outside touches are
        // disabled, so the user cannot dismiss it while the login is still running.
        final WaitingDialogBox waitingDialogBox = new WaitingDialogBox(DkApp.get().getTopActivity());
        waitingDialogBox.setMessage(DkApp.get().getString(R.string.account__shared__evlerio_logging_in));
        waitingDialogBox.setIndeterminate(true);
        waitingDialogBox.setCancelOnBack(false);
        waitingDialogBox.setCancelOnTouchOutside(false);
        waitingDialogBox.show();

        AccountManager.get().loginMiGuestAccount(new Account.LoginListener() {
            @Override
            public void onLoginOk(Account account) {
                // The caller is notified before the dismiss, on both the success and the error
                // path.
                listener.onLoginOk(account);
                waitingDialogBox.dismiss();
            }

            @Override
            public void onLoginError(Account account, String error) {
                listener.onLoginError(account, error);
                waitingDialogBox.dismiss();
            }
        });
    }

    public static class Factory implements LoginChooserFactory<MiGuestChooser> {

        @Override
        public MiGuestChooser build(Account.LoginListener listener) {
            return new MiGuestChooser(listener);
        }
    }

}
