/*
 * Runs account logins one at a time and passes each outcome to every caller that is waiting. Each
 * login method queues its caller's listener and, in most cases, refuses with a toast while a task
 * is running. Otherwise it builds a LoginTask through that task's factory, with this service or a
 * forwarding wrapper as listener, and starts it. onLoginOk and onLoginError drain the queue and
 * clear the current task, which lets the next login begin. Success sets the account as the
 * PersonalAccount's proxy, and failure clears unmerged data on both Mi accounts.
 */
package com.evlerio.reader.domain.account;

import android.graphics.Bitmap;
import android.widget.Toast;

import com.evlerio.login.PhoneTicketLoginCallback;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.domain.account.login.TokenFetcher;
import com.evlerio.reader.statistic.UmengManager;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.readercore.R;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.concurrent.ConcurrentLinkedQueue;

public final class LoginService implements Account.LoginListener {
    /**
     * Supplies the account instances that each task logs into.
     */
    private final AccountContext mAccountContext;

    /**
     * The running login, or null when idle. While it is non-null, most entry points refuse a new
     * login.
     */
    private LoginTask mLoginTask = null;
    /**
     * A concurrent queue because the unsynchronized result callbacks poll it without holding this
     * object's lock.
     */
    private final ConcurrentLinkedQueue<Account.LoginListener> mLoginListenerList = new ConcurrentLinkedQueue<>();

    public LoginService(AccountContext accountContext) {
        mAccountContext = accountContext;
    }

    public synchronized void loginSystemMiAccount(Account.LoginListener loginListener) {
        if (loginListener != null) {
            mLoginListenerList.add(loginListener);
        }

        // The listener was queued before this check, so a refused caller is still told the outcome
        // of the login already running.
        if (mLoginTask != null) {
            showRejectLoginHint();
            return;
        }

        mLoginTask = new SystemMiAccountLoginTask.Factory().
                build(mAccountContext.getAccount(MiAccount.class), this);
        mLoginTask.start();
    }


    public synchronized void loginLocalMiAccount(Account.LoginListener loginListener, boolean isBackground) {
        if (loginListener != null) {
            mLoginListenerList.add(loginListener);
        }

        // a background login replaces any running task instead of being rejected
        if (!isBackground && mLoginTask != null) {
            showRejectLoginHint();
            return;
        }

        // A background call that gets here while a task runs overwrites mLoginTask and does not
        // touch the previous task.
        mLoginTask = new LocalMiAccountLoginTask.Factory(isBackground).
                build(mAccountContext.getAccount(MiAccount.class), this);
        mLoginTask.start();
    }


    public synchronized void autoLogin(Account.LoginListener loginListener) {
        if (loginListener != null) {
            mLoginListenerList.add(loginListener);
        }

        if (mLoginTask != null) {
            showRejectLoginHint();
            return;
        }
        mLoginTask = new AutoLoginTask.Factory().
                build(mAccountContext.getAccount(MiAccount.class), this);
        mLoginTask.start();

        // Sent only after the refusal check passes, so refused attempts log no start event.
        UmengManager.get().onEvent("ACCOUNT_AUTOLOGIN_V1", "start");
    }

    public synchronized void loginWxQRCodeAccount(Account.QRCodeLoginListener loginListener) {
        if (loginListener != null) {
            mLoginListenerList.add(loginListener);
        }

        // There is no running-task check here. This replaces mLoginTask outright, and listeners
        // already queued by another login will receive this login's result.
        mLoginTask = new WxQRCodeLoginTask.Factory().
                build(mAccountContext.getAccount(MiGuestAccount.class), new Account.QRCodeLoginListener() {
                    @Override
                    public void onQueryQRCodeOk(Bitmap bitmap) {
                        if (loginListener != null) {
                            loginListener.onQueryQRCodeOk(bitmap);
                        }
                    }

                    @Override
                    public void onQueryQRCodeError(int errorCode, String errorMessage) {
                        // A QR query failure ends the attempt without onLoginError. Queued
                        // listeners are dropped without being told, the slot is freed, and only
                        // this caller hears the error.
                        mLoginListenerList.clear();
                        mLoginTask = null;

                        if (loginListener != null) {
                            loginListener.onQueryQRCodeError(errorCode, errorMessage);
                        }
                    }

                    @Override
                    public void onLoginOk(Account account) {
                        LoginService.this.onLoginOk(account);
                    }

                    @Override
                    public void onLoginError(Account account, String errorMessage) {
                        LoginService.this.onLoginError(account, errorMessage);
                    }
                });
        mLoginTask.start();
    }


    public synchronized void loginMiQRCodeAccount(Account.LoginListener loginListener, TokenFetcher tokenFetcher) {
        if (loginListener != null) {
            mLoginListenerList.add(loginListener);
        }

        if (mLoginTask != null) {
            showRejectLoginHint();
            return;
        }

        // The wrapper only forwards to this service, so the queued listeners are notified exactly
        // as with a direct listener.
        mLoginTask = new MiAccountQRCodeLoginTask.Factory(tokenFetcher).
                build(mAccountContext.getAccount(MiAccount.class), new Account.LoginListener() {
                    @Override
                    public void onLoginOk(Account account) {
                        LoginService.this.onLoginOk(account);
                    }

                    @Override
                    public void onLoginError(Account account, String errorMessage) {
                        LoginService.this.onLoginError(account, errorMessage);
                    }
                });
        mLoginTask.start();
    }

    public synchronized void loginMiAccountByPassword(final TokenFetcher tokenFetcher,
                                                      final Account.LoginListener loginListener) {
        if (loginListener != null) {
            mLoginListenerList.add(loginListener);
        }

        // Like the phone-ticket login, this skips the running-task check and replaces whatever
        // task is current.
        mLoginTask = new MiAccountPasswordLoginTask.Factory(tokenFetcher).
                build(mAccountContext.getAccount(MiAccount.class), this);
        mLoginTask.start();
    }

    public synchronized void loginMiAccountByPhoneTicket(String phone, String ticket,
                                                         final Account.LoginListener loginListener,
                                                         PhoneTicketLoginCallback phoneTicketLoginCallback) {
        if (loginListener != null) {
            mLoginListenerList.add(loginListener);
        }

        mLoginTask = new MiAccountPhoneTicketLoginTask.Factory(phone, ticket, phoneTicketLoginCallback).
                build(mAccountContext.getAccount(MiAccount.class), this);
        mLoginTask.start();
    }

    public synchronized void loginMiGuestAccount(Account.LoginListener loginListener) {
        if (loginListener != null) {
            mLoginListenerList.add(loginListener);
        }

        if (mLoginTask != null) {
            showRejectLoginHint();
            return;
        }

        mLoginTask = new MiGuestLoginTask.Factory().
                build(mAccountContext.getAccount(MiGuestAccount.class), this);
        mLoginTask.start();
    }

    /**
     * Not synchronized. It reads the field once, so the type check and the cast see the same task,
     * and it does nothing unless that task is a WxQRCodeLoginTask.
     */
    public void loginWxQRCodeAccountCancel() {
        LoginTask loginTask = mLoginTask;
        if (loginTask instanceof WxQRCodeLoginTask) {
            WxQRCodeLoginTask task = (WxQRCodeLoginTask) loginTask;
            task.loginCancel();
        }
    }

    public void loginMiQRCodeAccountCancel() {
        LoginTask loginTask = mLoginTask;
        // Cancels only while a MiAccountQRCodeLoginTask is running; otherwise the call does
        // nothing.
        if (loginTask instanceof MiAccountQRCodeLoginTask) {
            MiAccountQRCodeLoginTask task = (MiAccountQRCodeLoginTask) loginTask;
            task.loginCancel();
        }
    }

    public synchronized void onWxLoginResponse(MiGuestAccount account, SendAuth.Resp response) {
        // The response reaches only a running MiGuestLoginTask; otherwise it is ignored.
        if (mLoginTask != null && mLoginTask instanceof MiGuestLoginTask) {
            ((MiGuestLoginTask) mLoginTask).onWxLoginResponse(account, response);
        }
    }

    private void showRejectLoginHint() {
        DkToast.makeText(DkApp.get(), R.string.account__shared__evlerio_logging_in,
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onLoginOk(Account account) {
        // Set before any listener runs, so listeners that read the PersonalAccount already see the
        // logged-in account.
        mAccountContext.getAccount(PersonalAccount.class).setProxyAccount(account);
        Account.LoginListener listener;
        while ((listener = mLoginListenerList.poll()) != null) {
            listener.onLoginOk(account);
        }
        // Each listener is removed as it is notified, so one added during the loop is still
        // called.
        // Cleared last, so new logins are still refused until every listener has been told.
        mLoginTask = null;
    }

    @Override
    public void onLoginError(Account account, String errorMessage) {
        // Both Mi account types drop their unmerged data, whichever kind of task failed.
        mAccountContext.getAccount(MiAccount.class).clearUnmergedData();
        mAccountContext.getAccount(MiGuestAccount.class).clearUnmergedData();

        Account.LoginListener listener;
        while ((listener = mLoginListenerList.poll()) != null) {
            listener.onLoginError(account, errorMessage);
        }
        // Cleared after every listener has been notified, matching onLoginOk.
        mLoginTask = null;
    }
}
