/*
 * Exposes one process-wide account and payment facade that forwards each account call to a
 * swappable delegate held in mManager. Until the user agrees to the privacy terms, the delegate is
 * PrivacyFreeAccountSdkManager, whose methods do nothing or report empty results. Once
 * PrivacyManager notifies the listener registered in get, onPrivacyAgreed replaces it with
 * MiAccountSdkManager and applies account visibility. Most forwarding methods are synchronized on
 * the instance, the same lock onPrivacyAgreed takes, so a swap never lands in the middle of one of
 * them. The unsynchronized ones read the volatile field and use whichever delegate is current at
 * that moment.
 */
package com.evlerio.reader.common.misdk;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.os.Binder;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.evlerio.core.sys.ParamRunnable;
import com.evlerio.reader.PrivacyManager;
import com.evlerio.reader.ReaderEnv;

import braneto.payment.IXmsfPaymentListener;

public class MiSdkManager implements AccountSdkManager, PrivacyManager.PrivacyAgreedListener {
    /**
     * Lazily created singleton; volatile so the double-checked read in get never sees a partly
     * constructed instance.
     */
    private static volatile MiSdkManager sThis;
    private final Context mContext;
    /**
     * Replaced once privacy is agreed; volatile so methods that do not take the instance lock
     * still read the newest delegate.
     */
    private volatile AccountSdkManager mManager;

    public interface OnAccountGet {
        void onAccountGet(Account account);
    }

    public static class ACCOUNT {
        public static final String XIAOMI_ACCOUNT_TYPE = "com.xiaomi";
    }

    private MiSdkManager(Context context) {
        this.mContext = context;
        // The initial delegate depends on the privacy state at construction time: agreed gives the
        // real SDK manager, otherwise the stub.
        if (PrivacyManager.get().isPrivacyAgreed()) {
            this.mManager = new MiAccountSdkManager(this.mContext);
        } else {
            this.mManager = new PrivacyFreeAccountSdkManager();
        }
    }

    /**
     * Returns the singleton, creating it on the first call with a non-null context; later calls
     * ignore their context and return the same instance, and a null context always throws. The
     * privacy listener is registered inside the lock right after creation, so it is added exactly
     * once.
     */
    public static MiSdkManager get(Context context) {
        if (context != null) {
            if (sThis == null) {
                synchronized (MiSdkManager.class) {
                    if (sThis == null) {
                        sThis = new MiSdkManager(context);
                        PrivacyManager.get().addOnPrivacyAgreedListener(sThis);
                    }
                }
            }
            return sThis;
        }
        throw new IllegalArgumentException("context is null");
    }

    public void setInitialState(ReaderEnv readerEnv) {
        this.mManager.setInitialState(readerEnv);
    }

    /**
     * Runs under the instance lock so no synchronized forwarding call observes the stub and the
     * real delegate mid-swap; visibility is applied to the new delegate immediately after.
     */
    public void onPrivacyAgreed() {
        synchronized (this) {
            this.mManager = new MiAccountSdkManager(this.mContext);
            applyAccountVisibility();
        }
    }

    public synchronized boolean canUseSystemAccount() {
        return this.mManager.canUseSystemAccount();
    }

    public synchronized boolean isUseSystemAccount() {
        return this.mManager.isUseSystemAccount();
    }

    public synchronized void setUseSystem() {
        this.mManager.setUseSystem();
    }

    public synchronized void setUseLocal() {
        this.mManager.setUseLocal();
    }

    public synchronized void setUseLocalPayment() {
        this.mManager.setUseLocalPayment();
    }

    public synchronized void setUseLocalAccount() {
        this.mManager.setUseLocalAccount();
    }

    public synchronized void setUseSystemAccount() {
        this.mManager.setUseSystemAccount();
    }

    public synchronized boolean isUsingLocalAccount() {
        return this.mManager.isUsingLocalAccount();
    }

    public synchronized void removeAccount(String str, Runnable runnable) {
        this.mManager.removeAccount(str, runnable);
    }

    public synchronized void removeAllAccounts(Runnable runnable) {
        // Clears the IPC caller identity so the delegate's account removal runs with this
        // process's own identity, then restores it; the same pattern wraps getLocalAccounts.
        long clearCallingIdentity = Binder.clearCallingIdentity();
        this.mManager.removeAllAccounts(runnable);
        Binder.restoreCallingIdentity(clearCallingIdentity);
    }

    public synchronized void invalidateAuthToken(String str, String str2) {
        this.mManager.invalidateAuthToken(str, str2);
    }

    /**
     * Not synchronized, so a blocking token fetch does not hold the instance lock and stall other
     * forwarding calls while it waits.
     */
    public String blockingGetAuthToken(Account account, String str, boolean z) {
        return this.mManager.blockingGetAuthToken(account, str, z);
    }

    public synchronized AccountManagerFuture<Bundle> getAuthToken(Account account, String str, Bundle bundle, Activity activity, AccountManagerCallback<Bundle> accountManagerCallback) {
        return this.mManager.getAuthToken(account, str, bundle, activity, accountManagerCallback);
    }

    public synchronized void setPassword(Account account, String str) {
        this.mManager.setPassword(account, str);
    }

    public synchronized void payForOrder(Activity activity, String str, String str2, Bundle bundle, IXmsfPaymentListener iXmsfPaymentListener) {
        this.mManager.payForOrder(activity, str, str2, bundle, iXmsfPaymentListener);
    }

    public synchronized void recharge(Activity activity, String str, String str2, String str3) {
        this.mManager.recharge(activity, str, str2, str3);
    }

    public synchronized void gotoMiliCenter(Activity activity) {
        this.mManager.gotoMiliCenter(activity);
    }

    public synchronized Account getXiaomiAccount() {
        return this.mManager.getXiaomiAccount();
    }

    /**
     * Callback variant; forwarded without the lock, unlike the synchronized getXiaomiAccount
     * overload above.
     */
    public void getXiaomiAccount(@NonNull OnAccountGet onAccountGet) {
        this.mManager.getXiaomiAccount(onAccountGet);
    }

    public synchronized Account blockingGetXiaomiAccount() {
        return this.mManager.blockingGetXiaomiAccount();
    }

    public synchronized void addXiaomiAccount(String str, String[] strArr, Bundle bundle, Activity activity, AccountManagerCallback<Bundle> accountManagerCallback) {
        this.mManager.addXiaomiAccount(str, strArr, bundle, activity, accountManagerCallback);
    }

    public synchronized Account[] getLocalAccounts(String str) {
        long clearCallingIdentity;
        clearCallingIdentity = Binder.clearCallingIdentity();
        Account[] localAccounts = this.mManager.getLocalAccounts(str);
        Binder.restoreCallingIdentity(clearCallingIdentity);
        return localAccounts;
    }

    public boolean hasSystemAccount() {
        return this.mManager.hasSystemAccount();
    }

    public void hasSystemAccount(ParamRunnable<Boolean> paramRunnable) {
        this.mManager.hasSystemAccount(paramRunnable);
    }

    public void getSystemMiAccount(OnAccountGet onAccountGet) {
        this.mManager.getSystemMiAccount(onAccountGet);
    }

    public synchronized Account getSystemMiAccount() {
        return this.mManager.getSystemMiAccount();
    }

    public void checkAccountVisibility(@NonNull OnAccountVisibilityChecked onAccountVisibilityChecked) {
        this.mManager.checkAccountVisibility(onAccountVisibilityChecked);
    }

    public synchronized void applyAccountVisibility() {
        this.mManager.applyAccountVisibility();
    }

    public String getUserData(Account account, String str) {
        return this.mManager.getUserData(account, str);
    }
}
