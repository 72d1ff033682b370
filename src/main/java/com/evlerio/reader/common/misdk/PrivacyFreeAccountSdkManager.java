/*
 * Stands in for the account SDK before privacy consent, so MiSdkManager can forward every call
 * without touching real accounts. Queries return false, null or an empty array, and setters do
 * nothing. Most callback-taking methods answer at once on the calling thread so callers waiting on
 * them continue, while the getXiaomiAccount and hasSystemAccount callback variants never call
 * back.
 */
package com.evlerio.reader.common.misdk;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.evlerio.core.sys.ParamRunnable;
import com.evlerio.reader.ReaderEnv;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import braneto.payment.IXmsfPaymentListener;

public class PrivacyFreeAccountSdkManager implements AccountSdkManager {
    public void setInitialState(ReaderEnv readerEnv) {
    }

    public boolean canUseSystemAccount() {
        return false;
    }

    public boolean isUseSystemAccount() {
        return false;
    }

    public void setUseSystem() {
    }

    public void setUseLocal() {
    }

    public void setUseLocalPayment() {
    }

    public void setUseLocalAccount() {
    }

    public void setUseSystemAccount() {
    }

    public boolean isUsingLocalAccount() {
        return false;
    }

    /**
     * Runs the completion immediately since there is nothing to remove; a null runnable is
     * allowed.
     */
    public void removeAccount(String str, Runnable runnable) {
        if (runnable != null) {
            runnable.run();
        }
    }

    public void removeAllAccounts(Runnable runnable) {
        if (runnable != null) {
            runnable.run();
        }
    }

    public void invalidateAuthToken(String str, String str2) {
    }

    public String blockingGetAuthToken(Account account, String str, boolean z) {
        return null;
    }

    public void setPassword(Account account, String str) {
    }

    /**
     * Hands the callback a future that is already answered: both getResult variants return null
     * without throwing, and isDone reports false. The method itself returns null, so callers must
     * use the callback or null-check the return.
     */
    public AccountManagerFuture<Bundle> getAuthToken(Account account, String str, Bundle bundle, Activity activity, AccountManagerCallback<Bundle> accountManagerCallback) {
        if (accountManagerCallback != null) {
            accountManagerCallback.run(new AccountManagerFuture<Bundle>() {
                public boolean cancel(boolean z) {
                    return false;
                }

                public Bundle getResult() throws OperationCanceledException, IOException, AuthenticatorException {
                    return null;
                }

                public Bundle getResult(long j, TimeUnit timeUnit) throws OperationCanceledException, IOException, AuthenticatorException {
                    return null;
                }

                public boolean isCancelled() {
                    return false;
                }

                public boolean isDone() {
                    return false;
                }
            });
        }
        return null;
    }

    /**
     * Reports failure right away with code 0, echoing the second string argument and the bundle
     * back to the listener.
     */
    public void payForOrder(Activity activity, String str, String str2, Bundle bundle, IXmsfPaymentListener iXmsfPaymentListener) {
        if (iXmsfPaymentListener != null) {
            iXmsfPaymentListener.onFailed(0, str2, bundle);
        }
    }

    public void recharge(Activity activity, String str, String str2, String str3) {
    }

    public void gotoMiliCenter(Activity activity) {
    }

    public Account getXiaomiAccount() {
        return null;
    }

    /**
     * Never invokes the callback, so callers relying on it get no answer while this stub is
     * active.
     */
    public void getXiaomiAccount(@NonNull MiSdkManager.OnAccountGet onAccountGet) {
    }

    public Account blockingGetXiaomiAccount() {
        return null;
    }

    /**
     * Same null-answering future as getAuthToken, so the callback sees a null result bundle.
     */
    public void addXiaomiAccount(String str, String[] strArr, Bundle bundle, Activity activity, AccountManagerCallback<Bundle> accountManagerCallback) {
        if (accountManagerCallback != null) {
            accountManagerCallback.run(new AccountManagerFuture<Bundle>() {
                public boolean cancel(boolean z) {
                    return false;
                }

                public Bundle getResult() throws OperationCanceledException, IOException, AuthenticatorException {
                    return null;
                }

                public Bundle getResult(long j, TimeUnit timeUnit) throws OperationCanceledException, IOException, AuthenticatorException {
                    return null;
                }

                public boolean isCancelled() {
                    return false;
                }

                public boolean isDone() {
                    return false;
                }
            });
        }
    }

    /**
     * Empty array rather than null, so MiSdkUtils.shouldUseSystemAccount treats it as no local
     * accounts; that path is not reached with this stub because getSystemMiAccount returns null.
     */
    public Account[] getLocalAccounts(String str) {
        return new Account[0];
    }

    public boolean hasSystemAccount() {
        return false;
    }

    public void hasSystemAccount(ParamRunnable<Boolean> paramRunnable) {
    }

    /**
     * Answers synchronously with null; onAccountGet must be non-null or this throws
     * NullPointerException.
     */
    public void getSystemMiAccount(MiSdkManager.OnAccountGet onAccountGet) {
        onAccountGet.onAccountGet(null);
    }

    public Account getSystemMiAccount() {
        return null;
    }

    /**
     * Always reports denied, on the calling thread.
     */
    public void checkAccountVisibility(@NonNull OnAccountVisibilityChecked onAccountVisibilityChecked) {
        onAccountVisibilityChecked.onVisibilityDenied();
    }

    public void applyAccountVisibility() {
    }

    public String getUserData(Account account, String str) {
        return null;
    }
}
