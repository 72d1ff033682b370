/*
 * Runs a guest login through WeChat authorization in two phases. start() launches the WeChat login
 * and logs a click event. The WeChat response later arrives through onWxLoginResponse, which hands
 * the auth code to a LoginMiGuestJob and reports the result to the listener, logging a statistics
 * event for cancel, success or failure. The nested factory creates one task per account and
 * listener pair.
 */
package com.evlerio.reader.domain.account;

import android.text.TextUtils;

import com.evlerio.reader.PrivacyManager;
import com.evlerio.reader.domain.account.login.LoginMiGuestJob;
import com.evlerio.reader.domain.account.login.WaitingView;
import com.evlerio.reader.domain.account.oauth.weixin.WeixinFactory;
import com.evlerio.reader.domain.statistics.DkReporter;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

public class MiGuestLoginTask implements LoginTask<MiGuestAccount> {

    private final MiGuestAccount mAccount;
    private final Account.LoginListener mLoginListener;

    /**
     * Guarded by this object's lock, so only the first WeChat response is handled and every later
     * call returns at once.
     */
    private boolean responded = false;

    private MiGuestLoginTask(MiGuestAccount account, Account.LoginListener loginListener) {
        this.mAccount = account;
        this.mLoginListener = loginListener;
    }

    @Override
    public void start() {
        new WeixinFactory().build(PrivacyManager.get()).login();
        DkReporter.get().logAutoEvent("login", "wechat", "click");
    }

    public void onWxLoginResponse(MiGuestAccount account, SendAuth.Resp resp) {
        // The check and the set share one synchronized block, so two responses arriving together
        // cannot both get past it. The flag is set even when there is no listener, so later
        // responses are still ignored.
        synchronized (this) {
            if (responded) {
                return;
            }
            responded = true;
        }
        if (mLoginListener == null) {
            return;
        }
        // A null response or an empty code counts as a cancellation. The listener gets an error
        // with an empty message and the guest account stored in AccountManager.
        if (resp == null || TextUtils.isEmpty(resp.code)) {
            DkReporter.get().logAutoEvent("login", "wechat", "canceled");
            mLoginListener.onLoginError(AccountManager.get().getAccount(MiGuestAccount.class), "");
        } else {
            final WaitingView waitingView = new WaitingView();
            // Both outcomes report the guest account looked up from AccountManager, not the
            // account the job passes to its callback.
            new LoginMiGuestJob(account, resp.code, new Account.LoginListener() {
                @Override
                public void onLoginOk(Account account) {
                    DkReporter.get().logAutoEvent("login", "wechat", "success");
                    mLoginListener.onLoginOk(AccountManager.get().getAccount(MiGuestAccount.class));
                }

                @Override
                public void onLoginError(Account account, String error) {
                    DkReporter.get().logAutoEvent("login", "wechat", "failed");
                    mLoginListener.onLoginError(AccountManager.get().getAccount(MiGuestAccount.class), error);
                }
            }, waitingView).init();
        }
    }

    public static class Factory implements LoginTaskFactory<MiGuestLoginTask, MiGuestAccount> {

        @Override
        public MiGuestLoginTask build(MiGuestAccount account, Account.LoginListener loginListener) {
            return new MiGuestLoginTask(account, loginListener);
        }
    }

}
