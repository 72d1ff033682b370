/*
 * Implements the account and payment operations on top of MiAccountManager and XmsfPaymentManager,
 * which are both obtained once from the constructor's context. Most lookups temporarily flip the
 * account manager between system and local mode, read, and then restore the earlier mode. All of
 * this happens under this instance's lock, so the flips do not interleave with the other
 * synchronized methods. Callback-style queries first go through checkAccountVisibility, which
 * consults a cached status and, when needed, starts a CheckAccountVisibilitySession; that
 * session's result updates the status and drains the queued listeners. Every edit and notification
 * of the listener list passes through safeRun's pooled queue.
 */
package com.evlerio.reader.common.misdk;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.evlerio.common.AsyncTaskUtils;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.ParamRunnable;
import com.evlerio.core.sys.PooledThread;
import com.evlerio.reader.ReaderEnv;
import com.xiaomi.accountsdk.account.XMPassportSettings;
import com.xiaomi.accountsdk.futureservice.MiAccountManagerFuture;
import com.xiaomi.passport.accountmanager.MiAccountManager;
import com.xiaomi.passport.servicetoken.data.XmAccountVisibility;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import braneto.payment.IXmsfPaymentListener;
import braneto.payment.XmsfPaymentManager;

class MiAccountSdkManager implements AccountSdkManager {
    private MiAccountManager mMiAccountManager;
    /**
     * Listeners waiting for an in-flight or upcoming visibility check; addCheckAccountVisibility
     * fills the list and each notify empties it.
     */
    private List<OnAccountVisibilityChecked> mOnOnAccountVisibilityCheckedListeners = new LinkedList<>();
    /**
     * Volatile because it is read inside MainThread.run and written from the check callbacks. It
     * starts as DENIED, so the first callback-style query triggers a check.
     */
    private volatile AccountVisiblityCheckStatus mAccountVisibilityConfirmed = AccountVisiblityCheckStatus.DENIED;
    private XmsfPaymentManager mXmsfPaymentManager;

    MiAccountSdkManager(Context context) {
        this.mMiAccountManager = MiAccountManager.get(context);
        this.mXmsfPaymentManager = XmsfPaymentManager.get(context);
    }

    /**
     * This can only move the status to LOCAL_ONLY; with the flag unset, the status keeps its
     * current value.
     */
    public void setInitialState(ReaderEnv readerEnv) {
        if (readerEnv.getNeverCheckSystemAccountVisibility()) {
            this.mAccountVisibilityConfirmed = AccountVisiblityCheckStatus.LOCAL_ONLY;
        }
    }

    public synchronized boolean canUseSystemAccount() {
        boolean canUse;
        // All three conditions must hold: the manager reports that system use is possible,
        // ReaderEnv.onMiui() is true, and the visibility status has not been pinned to LOCAL_ONLY.
        canUse = this.mMiAccountManager.canUseSystem() && ReaderEnv.get().onMiui() && this.mAccountVisibilityConfirmed != AccountVisiblityCheckStatus.LOCAL_ONLY;
        return canUse;
    }

    public synchronized boolean isUseSystemAccount() {
        return this.mMiAccountManager.isUseSystem();
    }

    public synchronized void setUseSystem() {
        this.mMiAccountManager.setUseSystem();
        this.mXmsfPaymentManager.setUseSystem();
    }

    public synchronized void setUseLocal() {
        this.mMiAccountManager.setUseLocal();
        this.mXmsfPaymentManager.setUseLocal();
    }

    /**
     * Mixed mode: accounts come from the system side while payments go through the local path.
     */
    public synchronized void setUseLocalPayment() {
        this.mMiAccountManager.setUseSystem();
        this.mXmsfPaymentManager.setUseLocal();
    }

    public synchronized void setUseLocalAccount() {
        this.mMiAccountManager.setUseLocal();
    }

    public synchronized void setUseSystemAccount() {
        this.mMiAccountManager.setUseSystem();
    }

    public synchronized boolean isUsingLocalAccount() {
        return this.mMiAccountManager.isUseLocal();
    }

    private synchronized Account[] getAccounts() {
        return this.mMiAccountManager.getAccounts();
    }

    private synchronized Account[] getAccountsByType(String type) {
        return this.mMiAccountManager.getAccountsByType(type);
    }

    /**
     * Removal is issued in local mode. If system mode was active, it is switched off here and
     * switched back in onRemoved, before the caller's callback runs; that callback may be null.
     */
    public synchronized void removeAccount(String accountName, final Runnable callback) {
        final boolean isUseSystemAccount = isUseSystemAccount();
        if (isUseSystemAccount) {
            setUseLocalAccount();
        }
        Runnable onRemoved = new Runnable() {
            public void run() {
                if (isUseSystemAccount) {
                    MiAccountSdkManager.this.setUseSystemAccount();
                }
                Runnable runnable = callback;
                if (runnable != null) {
                    runnable.run();
                }
            }
        };
        // The account is built from the given name plus the fixed com.xiaomi type.
        removeAccount(new Account(accountName, "com.xiaomi"), onRemoved);
    }

    public synchronized void removeAllAccounts(final Runnable callback) {
        final boolean isUseSystemAccount = isUseSystemAccount();
        if (isUseSystemAccount) {
            setUseLocalAccount();
        }
        Account[] localAccounts = getLocalAccounts("com.xiaomi");
        // With nothing to remove, the mode is restored and the callback runs synchronously on the
        // calling thread.
        if (localAccounts == null || localAccounts.length <= 0) {
            if (isUseSystemAccount) {
                setUseSystemAccount();
            }
            if (callback != null) {
                callback.run();
            }
        } else {
            // Example: with 3 local accounts the counter starts at 3. The first two completions
            // bring it to 2 and then 1 and do nothing. Only the third, which reaches 0, restores
            // system mode and calls the callback, once.
            final AtomicInteger remainingCount = new AtomicInteger(localAccounts.length);
            // Runs the callback once every account has been removed
            Runnable onRemoved = new Runnable() {
                public void run() {
                    if (remainingCount.decrementAndGet() == 0) {
                        if (isUseSystemAccount) {
                            MiAccountSdkManager.this.setUseSystemAccount();
                        }
                        Runnable runnable = callback;
                        if (runnable != null) {
                            runnable.run();
                        }
                    }
                }
            };
            for (Account account : localAccounts) {
                removeAccount(account, onRemoved);
            }
        }
    }

    /**
     * Adapts the manager's future-style callback to a plain Runnable; the Boolean result of the
     * removal is never read here.
     */
    private synchronized AccountManagerFuture<Boolean> removeAccount(Account account, final Runnable callback) {
        return this.mMiAccountManager.removeAccount(account, new AccountManagerCallback<Boolean>() {
            public void run(AccountManagerFuture<Boolean> accountManagerFuture) {
                Runnable runnable = callback;
                if (runnable != null) {
                    runnable.run();
                }
            }
        }, null);
    }

    public synchronized void invalidateAuthToken(String accountType, String authToken) {
        this.mMiAccountManager.invalidateAuthToken(accountType, authToken);
    }

    /**
     * Not synchronized, so this blocking call does not hold the instance lock; any Throwable
     * yields null.
     */
    public String blockingGetAuthToken(Account account, String authTokenType, boolean notifyAuthFailure) {
        try {
            return this.mMiAccountManager.blockingGetAuthToken(account, authTokenType, notifyAuthFailure);
        } catch (Throwable e) {
            return null;
        }
    }

    public synchronized AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options, Activity activity, AccountManagerCallback<Bundle> callback) {
        return this.mMiAccountManager.getAuthToken(account, authTokenType, options, activity, callback, null);
    }

    public synchronized void setPassword(Account account, String password) {
        this.mMiAccountManager.setPassword(account, password);
    }

    public synchronized void payForOrder(Activity activity, String serviceId, String order, Bundle extras, IXmsfPaymentListener listener) {
        this.mXmsfPaymentManager.payForOrder(activity, serviceId, order, extras, listener);
    }

    public synchronized void recharge(Activity activity, String serviceId, String rechargeType, String source) {
        this.mXmsfPaymentManager.recharge(activity, serviceId, rechargeType, source);
    }

    public synchronized void gotoMiliCenter(Activity activity) {
        this.mXmsfPaymentManager.gotoMiliCenter(activity);
    }

    /**
     * Reads in whichever mode is current and returns the first account of the com.xiaomi type, or
     * null when there is none.
     */
    public synchronized Account getXiaomiAccount() {
        Account[] accountsByType = getAccountsByType("com.xiaomi");
        if (accountsByType.length <= 0) {
            return null;
        }
        return accountsByType[0];
    }

    /**
     * Both visibility outcomes perform the same lookup, so the check only delays the answer until
     * a status is known.
     */
    public void getXiaomiAccount(@NonNull final MiSdkManager.OnAccountGet onAccountGet) {
        checkAccountVisibility(new OnAccountVisibilityChecked() {
            public void onVisibilityConfirmed() {
                onAccountGet.onAccountGet(MiAccountSdkManager.this.getXiaomiAccount());
            }

            public void onVisibilityDenied() {
                onAccountGet.onAccountGet(MiAccountSdkManager.this.getXiaomiAccount());
            }
        });
    }

    /**
     * Blocks the caller until the visibility query finishes, and holds the instance lock while
     * waiting, so other synchronized methods wait as well.
     */
    public synchronized Account blockingGetXiaomiAccount() {
        MiAccountManagerFuture<XmAccountVisibility> canAccessAccount = this.mMiAccountManager.canAccessAccount(XMPassportSettings.getApplicationContext());
        try {
            XmAccountVisibility xmAccountVisibility = canAccessAccount.get();
            // Only a visible ERROR_NONE result returns the account carried in the result.
            // ERROR_PRE_ANDROID_O falls back to the plain type lookup. Every other code, an
            // invisible account or a thrown failure gives null.
            switch (xmAccountVisibility.errorCode) {
                case ERROR_NONE:
                    if (xmAccountVisibility.visible) {
                        return xmAccountVisibility.account;
                    }
                    break;
                case ERROR_PRE_ANDROID_O:
                    return getXiaomiAccount();
            }
            return null;
        } catch (Throwable e) {
            return null;
        }
    }

    public synchronized void addXiaomiAccount(String authTokenType, String[] requiredFeatures, Bundle options, Activity activity, AccountManagerCallback<Bundle> callback) {
        // Returns without starting the add flow, and without calling the callback, when any
        // account in the current mode already has the com.xiaomi type.
        for (Account account : getAccounts()) {
            if (TextUtils.equals(account.type, "com.xiaomi")) {
                return;
            }
        }
        this.mMiAccountManager.addAccount("com.xiaomi", authTokenType, requiredFeatures, options, activity, callback, null);
    }

    /**
     * Flips to local mode for the read, then flips back only if system mode was active before and
     * the manager is no longer in it.
     */
    public synchronized Account[] getLocalAccounts(String accountType) {
        boolean isUseSystemAccount = isUseSystemAccount();
        if (isUseSystemAccount) {
            setUseLocalAccount();
        }
        Account[] accountsByType = getAccountsByType(accountType);
        if (isUseSystemAccount && !isUseSystemAccount()) {
            setUseSystemAccount();
        }
        return accountsByType;
    }

    public boolean hasSystemAccount() {
        return getSystemMiAccount() != null;
    }

    /**
     * Same pattern as getXiaomiAccount: either outcome reports whether getSystemMiAccount finds an
     * account.
     */
    public void hasSystemAccount(final ParamRunnable<Boolean> paramRunnable) {
        checkAccountVisibility(new OnAccountVisibilityChecked() {
            public void onVisibilityConfirmed() {
                paramRunnable.run(MiAccountSdkManager.this.hasSystemAccount());
            }

            public void onVisibilityDenied() {
                paramRunnable.run(MiAccountSdkManager.this.hasSystemAccount());
            }
        });
    }

    public void getSystemMiAccount(final MiSdkManager.OnAccountGet onAccountGet) {
        checkAccountVisibility(new OnAccountVisibilityChecked() {
            public void onVisibilityConfirmed() {
                onAccountGet.onAccountGet(MiAccountSdkManager.this.getSystemMiAccount());
            }

            public void onVisibilityDenied() {
                onAccountGet.onAccountGet(MiAccountSdkManager.this.getSystemMiAccount());
            }
        });
    }

    /**
     * Mirror of getLocalAccounts. It returns null straight away when canUseSystemAccount is false.
     * Otherwise it reads in system mode, restores local mode if that had been active, and returns
     * only the first com.xiaomi account.
     */
    public synchronized Account getSystemMiAccount() {
        Account account = null;
        if (!canUseSystemAccount()) {
            return null;
        }
        boolean isUsingLocalAccount = isUsingLocalAccount();
        if (isUsingLocalAccount) {
            setUseSystemAccount();
        }
        Account[] accountsByType = getAccountsByType("com.xiaomi");
        if (isUsingLocalAccount && !isUsingLocalAccount()) {
            setUseLocalAccount();
        }
        if (accountsByType.length >= 1) {
            account = accountsByType[0];
        }
        return account;
    }

    /**
     * The decision is made inside MainThread.run. CONFIRMED answers confirmed at once, and
     * LOCAL_ONLY answers denied at once. DENIED, CHECKING and EMPTY queue the listener and request
     * a check. For CHECKING, applyAccountVisibility does nothing, so the listener waits for the
     * check that is already running.
     */
    public void checkAccountVisibility(@NonNull final OnAccountVisibilityChecked onAccountVisibilityChecked) {
        MainThread.run(new Runnable() {
            public void run() {
                if (MiAccountSdkManager.this.mAccountVisibilityConfirmed.equals(AccountVisiblityCheckStatus.CONFIRMED)) {
                    onAccountVisibilityChecked.onVisibilityConfirmed();
                } else if (MiAccountSdkManager.this.mAccountVisibilityConfirmed.equals(AccountVisiblityCheckStatus.DENIED) || MiAccountSdkManager.this.mAccountVisibilityConfirmed.equals(AccountVisiblityCheckStatus.CHECKING) || MiAccountSdkManager.this.mAccountVisibilityConfirmed.equals(AccountVisiblityCheckStatus.EMPTY)) {
                    MiAccountSdkManager.this.addCheckAccountVisibility(onAccountVisibilityChecked);
                    MiAccountSdkManager.this.applyAccountVisibility();
                } else if (MiAccountSdkManager.this.mAccountVisibilityConfirmed.equals(AccountVisiblityCheckStatus.LOCAL_ONLY)) {
                    onAccountVisibilityChecked.onVisibilityDenied();
                }
            }
        });
    }

    /**
     * Starts a session only when no check is running and the status is not LOCAL_ONLY. Setting
     * CHECKING first keeps a second call from starting a duplicate session.
     */
    public synchronized void applyAccountVisibility() {
        if (!this.mAccountVisibilityConfirmed.equals(AccountVisiblityCheckStatus.CHECKING) && !this.mAccountVisibilityConfirmed.equals(AccountVisiblityCheckStatus.LOCAL_ONLY)) {
            setAccountVisibility(AccountVisiblityCheckStatus.CHECKING);
            AsyncTaskUtils.exe(new CheckAccountVisibilitySession(new CheckAccountVisibilitySession.OnQuerySystemAccountVisibility() {
                // Unsupported platform: persists the never-check flag in ReaderEnv, pins the
                // status to LOCAL_ONLY and answers the waiting listeners with denied.
                public void onUseLocalAndNeverAskAgain() {
                    ReaderEnv.get().setNeverCheckSystemAccountVisibility();
                    MiAccountSdkManager.this.setAccountVisibility(AccountVisiblityCheckStatus.LOCAL_ONLY);
                    MiAccountSdkManager.this.notifyAccountVisibilityDenied();
                }

                // No account: the status becomes EMPTY, which makes the next
                // checkAccountVisibility query again, yet the current waiters are told confirmed.
                public void onNoAccount() {
                    MiAccountSdkManager.this.setAccountVisibility(AccountVisiblityCheckStatus.EMPTY);
                    MiAccountSdkManager.this.notifyAccountVisibilityConfirmed();
                }

                public void onVisibilityConfirmed() {
                    MiAccountSdkManager.this.setAccountVisibility(AccountVisiblityCheckStatus.CONFIRMED);
                    MiAccountSdkManager.this.notifyAccountVisibilityConfirmed();
                }

                public void onVisibilityDenied() {
                    MiAccountSdkManager.this.setAccountVisibility(AccountVisiblityCheckStatus.DENIED);
                    MiAccountSdkManager.this.notifyAccountVisibilityDenied();
                }
            }, this.mMiAccountManager), new Void[0]);
        }
    }

    public String getUserData(Account account, String key) {
        return this.mMiAccountManager.getUserData(account, key);
    }

    /**
     * LOCAL_ONLY is sticky: once reached, this setter never changes the status again.
     */
    private void setAccountVisibility(AccountVisiblityCheckStatus accountVisiblityCheckStatus) {
        if (this.mAccountVisibilityConfirmed != AccountVisiblityCheckStatus.LOCAL_ONLY) {
            this.mAccountVisibilityConfirmed = accountVisiblityCheckStatus;
        }
    }

    private void addCheckAccountVisibility(final OnAccountVisibilityChecked onAccountVisibilityChecked) {
        safeRun(new Runnable() {
            public void run() {
                MiAccountSdkManager.this.mOnOnAccountVisibilityCheckedListeners.add(onAccountVisibilityChecked);
            }
        });
    }

    /**
     * Calls every queued listener and then empties the list, running on the same queue as
     * addCheckAccountVisibility.
     */
    private void notifyAccountVisibilityConfirmed() {
        safeRun(new Runnable() {
            public void run() {
                Iterator it = MiAccountSdkManager.this.mOnOnAccountVisibilityCheckedListeners.iterator();
                while (it.hasNext()) {
                    ((OnAccountVisibilityChecked) it.next()).onVisibilityConfirmed();
                }
                MiAccountSdkManager.this.mOnOnAccountVisibilityCheckedListeners.clear();
            }
        });
    }

    private void notifyAccountVisibilityDenied() {
        safeRun(new Runnable() {
            public void run() {
                Iterator it = MiAccountSdkManager.this.mOnOnAccountVisibilityCheckedListeners.iterator();
                while (it.hasNext()) {
                    ((OnAccountVisibilityChecked) it.next()).onVisibilityDenied();
                }
                MiAccountSdkManager.this.mOnOnAccountVisibilityCheckedListeners.clear();
            }
        });
    }

    /**
     * Hands work to PooledThread.runInQueue under the MiSdkManager class name; this is the only
     * route this class uses to touch the listener list.
     */
    private void safeRun(@NonNull Runnable runnable) {
        PooledThread.runInQueue(runnable, MiSdkManager.class.getName());
    }
}
