/*
 * Declares the account and payment operations the reader relies on: choosing between a system and
 * a local account store, looking up, adding and removing accounts, handling auth tokens, and
 * starting payment, recharge and the center screen. Callers pick a mode with the setUse methods
 * before doing lookups. The asynchronous variants report through callbacks once account visibility
 * has been settled. MiAccountSdkManager is the implementation shown, and it gates these callbacks
 * on a visibility status it caches per instance.
 */
package com.evlerio.reader.common.misdk;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.evlerio.core.sys.ParamRunnable;
import com.evlerio.reader.ReaderEnv;

import braneto.payment.IXmsfPaymentListener;

interface AccountSdkManager {
    void setInitialState(ReaderEnv readerEnv);

    boolean canUseSystemAccount();

    boolean isUseSystemAccount();

    void setUseSystem();

    void setUseLocal();

    /**
     * In MiAccountSdkManager this keeps accounts on the system side while switching only payment
     * to the local path.
     */
    public void setUseLocalPayment();

    void setUseLocalAccount();

    void setUseSystemAccount();

    boolean isUsingLocalAccount();

    void removeAccount(String accountName, Runnable callback);

    void removeAllAccounts(Runnable callback);

    void invalidateAuthToken(String accountType, String authToken);

    String blockingGetAuthToken(Account account, String authTokenType, boolean notifyAuthFailure);

    AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options, Activity activity, AccountManagerCallback<Bundle> callback);

    void setPassword(Account account, String password);

    void payForOrder(Activity activity, String serviceId, String order, Bundle extras, IXmsfPaymentListener listener);

    void recharge(Activity activity, String serviceId, String rechargeType, String source);

    void gotoMiliCenter(Activity activity);

    Account getXiaomiAccount();

    void getXiaomiAccount(@NonNull MiSdkManager.OnAccountGet onAccountGet);

    Account blockingGetXiaomiAccount();

    void addXiaomiAccount(String authTokenType, String[] requiredFeatures, Bundle options, Activity activity, AccountManagerCallback<Bundle> callback);

    Account[] getLocalAccounts(String accountType);

    Account getSystemMiAccount();

    void getSystemMiAccount(MiSdkManager.OnAccountGet onAccountGet);

    void hasSystemAccount(ParamRunnable<Boolean> paramRunnable);

    boolean hasSystemAccount();

    /**
     * In the implementation shown, this answers at once from a cached status, or it queues the
     * listener until a background check finishes.
     */
    void checkAccountVisibility(@NonNull OnAccountVisibilityChecked onAccountVisibilityChecked);

    void applyAccountVisibility();

    String getUserData(Account account, String key);
}
