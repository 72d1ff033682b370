/*
 * Runs one account-visibility query off the main thread and turns its result into one of four
 * listener calls. The future is obtained from the account manager when the session is constructed.
 * doInBackground only waits on that future, and onPostExecute, which AsyncTask runs on the main
 * thread, maps the result's error code to a callback. Any failure while waiting becomes a null
 * result, which is reported as denied.
 */
package com.evlerio.reader.common.misdk;

import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.xiaomi.accountsdk.account.XMPassportSettings;
import com.xiaomi.accountsdk.futureservice.MiAccountManagerFuture;
import com.xiaomi.passport.accountmanager.MiAccountManager;
import com.xiaomi.passport.servicetoken.data.XmAccountVisibility;

public class CheckAccountVisibilitySession extends AsyncTask<Void, Void, XmAccountVisibility> {
    private final MiAccountManagerFuture<XmAccountVisibility> future;
    private final OnQuerySystemAccountVisibility onQuerySystemAccountVisibility;

    /**
     * Adds the two outcomes that plain visibility listeners lack: there is no account at all, or
     * the platform does not support the query.
     */
    public interface OnQuerySystemAccountVisibility extends OnAccountVisibilityChecked {
        void onNoAccount();

        void onUseLocalAndNeverAskAgain();
    }

    public CheckAccountVisibilitySession(OnQuerySystemAccountVisibility onQuerySystemAccountVisibility, @NonNull MiAccountManager accountManager) {
        this.onQuerySystemAccountVisibility = onQuerySystemAccountVisibility;
        this.future = accountManager.canAccessAccount(XMPassportSettings.getApplicationContext());
    }

    @Override
    protected XmAccountVisibility doInBackground(Void... params) {
        try {
            // Blocks this worker thread until the query completes; any Throwable is swallowed and
            // becomes null.
            return this.future.get();
        } catch (Throwable e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(XmAccountVisibility xmAccountVisibility) {
        if (xmAccountVisibility != null) {
            switch (xmAccountVisibility.errorCode) {
                case ERROR_NONE:
                    if (xmAccountVisibility.visible) {
                        this.onQuerySystemAccountVisibility.onVisibilityConfirmed();
                        return;
                    } else {
                        this.onQuerySystemAccountVisibility.onVisibilityDenied();
                        return;
                    }
                case ERROR_NO_ACCOUNT:
                    this.onQuerySystemAccountVisibility.onNoAccount();
                    return;
                // Pre-Android O results are reported as confirmed, exactly as a visible account
                // would be.
                case ERROR_PRE_ANDROID_O:
                    this.onQuerySystemAccountVisibility.onVisibilityConfirmed();
                    return;
                case ERROR_NOT_SUPPORT:
                    this.onQuerySystemAccountVisibility.onUseLocalAndNeverAskAgain();
                    return;
                default:
                    this.onQuerySystemAccountVisibility.onVisibilityDenied();
                    return;
            }
        }
        this.onQuerySystemAccountVisibility.onVisibilityDenied();
    }
}
