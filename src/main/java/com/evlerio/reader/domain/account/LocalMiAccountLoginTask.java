/*
 * Wraps a local MiAccount login in the LoginTask interface. The factory fixes whether the login
 * runs in the background, and start hands the account, the listener and a new WaitingView to a
 * LoginLocalMiAccountJob and calls its init.
 */
package com.evlerio.reader.domain.account;

import com.evlerio.reader.domain.account.login.LoginLocalMiAccountJob;
import com.evlerio.reader.domain.account.login.WaitingView;

public class LocalMiAccountLoginTask implements LoginTask<MiAccount> {
    private final MiAccount mAccount;

    private final Account.LoginListener mLoginListener;

    private final boolean isBackground;

    /**
     * Holds the background flag, so every task it builds shares that mode.
     */
    public static class Factory implements LoginTaskFactory<LocalMiAccountLoginTask, MiAccount> {
        private final boolean isBackground;

        public Factory(boolean isBackground) {
            this.isBackground = isBackground;
        }

        @Override
        public LocalMiAccountLoginTask build(MiAccount account, Account.LoginListener listener) {
            return new LocalMiAccountLoginTask(account, listener, isBackground);
        }
    }

    /**
     * Private, so instances come only from Factory, which passes in the flag it was built with.
     */
    private LocalMiAccountLoginTask(MiAccount account, Account.LoginListener listener,
                                    boolean isBackground) {
        mAccount = account;
        mLoginListener = listener;
        this.isBackground = isBackground;
    }

    @Override
    public void start() {
        LoginLocalMiAccountJob job = new LoginLocalMiAccountJob(mAccount, mLoginListener,
                new WaitingView(),
                isBackground);
        // start keeps no reference to the job, so a new job and view are built on every call and
        // this task cannot reach the job afterwards.
        job.init();
    }
}
