/*
 * Runs one queued storage work item under the signed-in account's cloud token. execute(int) clears
 * the renewal flag, waits before a retry, then calls executeStorageTask, which handles two account
 * types (XIAO_MI and XIAOMI_GUEST) and fails any other. For each, it checks that the account
 * matches the item's account id, obtains a token and passes it to the subclass's
 * execute(ExtendedAuthToken). A result with code -40003 leads to one token renewal and a recursive
 * rerun, limited by the shared mAuthTokenRenewed flag. Executability is checked again after every
 * step that can block.
 */
package com.evlerio.reader.domain.micloud;

import android.content.Context;
import android.text.TextUtils;

import com.evlerio.reader.common.async.work.AsyncWork;
import com.evlerio.reader.common.async.work.AsyncWorkItem;
import com.evlerio.reader.common.async.work.IAsyncWorkPersistent;
import com.evlerio.reader.common.misdk.MiSdkManager;
import com.evlerio.reader.common.misdk.MiSdkUtils;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.AccountType;
import com.evlerio.reader.domain.account.MiGuestAccount;
import com.norlatix.common.account.ExtendedAuthToken;

public abstract class MiCloudFileSystemTask<T extends MiCloudFileSystemTaskItem> extends AsyncWork<T> implements IMiCloudFileSystemTask<T> {
    /**
     * Set once a renewal rerun has started, so a second -40003 result is returned instead of
     * recursing again; cleared at the start of each attempt.
     */
    private boolean mAuthTokenRenewed;

    public MiCloudFileSystemTask(Context context, T work, IAsyncWorkPersistent<T> persistent) {
        super(context, work, persistent);
    }

    @Override
    protected final AsyncWorkItem.WorkExecutionResult execute(int nRetryCount) {
        // Each retry attempt gets its own single renewal, so a flag left over from the previous
        // attempt must not carry over.
        mAuthTokenRenewed = false;
        if (!getWorkItem().isExecutable()) {
            return AsyncWorkItem.WorkExecutionResult.createForUserCancel(-2, true, true);
        }
        if (nRetryCount > 0) {
            // Back off before retrying: 10s per retry for the first two, then 300s
            try {
                // Retry 1 sleeps 10,000 ms, retry 2 sleeps 20,000 ms, and retry 3 or later sleeps
                // 300,000 ms; the int product stays far below overflow.
                Thread.sleep((nRetryCount <= 2 ? nRetryCount * 10 : 300) * 1000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller's thread still sees it, and reports
                // the interruption as a user cancel rather than a failure.
                Thread.currentThread().interrupt();
                return AsyncWorkItem.WorkExecutionResult.createForUserCancel(-2, true, true);
            }
        }
        return executeStorageTask();
    }

    private AsyncWorkItem.WorkExecutionResult executeStorageTask() {
        // Checked again here because this method is also re-entered directly after a token
        // renewal, skipping the check in execute(int).
        if (!getWorkItem().isExecutable()) {
            return AsyncWorkItem.WorkExecutionResult.createForUserCancel(-2, true, true);
        }
        // No signed-in account gives the same -10005 result as an unsupported account type or a
        // missing device account.
        Account userAccount = AccountManager.get().getUserAccount();
        if (userAccount == null) {
            return AsyncWorkItem.WorkExecutionResult.createForFail(-10005, true, true);
        }
        if (userAccount.getAccountType().equals(AccountType.XIAO_MI)) {
            MiSdkManager miSdkManager = MiSdkUtils.getMiSdkManager(getApplicationContext(), true);
            android.accounts.Account xiaomiAccount = miSdkManager.getXiaomiAccount();
            if (xiaomiAccount == null) {
                return AsyncWorkItem.WorkExecutionResult.createForFail(-10005, true, true);
            }
            // The item remembers the account it was queued for, so work queued under another
            // account fails with -10006 rather than running with this account's token.
            if (!xiaomiAccount.name.equals(getWorkItem().getMiAccountId())) {
                return AsyncWorkItem.WorkExecutionResult.createForFail(-10006, true, true);
            }
            String authToken;
            try {
                // Blocking call; any exception is turned into -10007, and token failures pass
                // false as the last flag where account failures pass true.
                authToken = miSdkManager.blockingGetAuthToken(xiaomiAccount, "micloud", false);
            } catch (Exception e) {
                return AsyncWorkItem.WorkExecutionResult.createForFail(-10007, true, false);
            }
            // The token request can block for a while, so a cancel that arrived during it is
            // honoured before any storage work starts.
            if (!getWorkItem().isExecutable()) {
                return AsyncWorkItem.WorkExecutionResult.createForUserCancel(-2, true, true);
            }
            if (TextUtils.isEmpty(authToken)) {
                return AsyncWorkItem.WorkExecutionResult.createForFail(-10007, true, false);
            }
            AsyncWorkItem.WorkExecutionResult executionResult = execute(ExtendedAuthToken.parse(authToken));
            // On an auth failure, invalidate the token and retry once with a fresh one
            if (getWorkItem().isExecutable()
                    && !executionResult.mOk && !executionResult.mUserCanceled
                    && executionResult.mCode == -40003
                    && !mAuthTokenRenewed) {
                // Dropping the cached token makes the blockingGetAuthToken call in the rerun fetch
                // a new one; the flag is set before recursing so the rerun cannot renew again.
                miSdkManager.invalidateAuthToken("com.xiaomi", authToken);
                mAuthTokenRenewed = true;
                return executeStorageTask();
            }
            return executionResult;
        } else if (userAccount.getAccountType().equals(AccountType.XIAOMI_GUEST)) {
            if (!getWorkItem().isExecutable()) {
                return AsyncWorkItem.WorkExecutionResult.createForUserCancel(-2, true, true);
            }
            if (!userAccount.getLoginName().equals(getWorkItem().getMiAccountId())) {
                return AsyncWorkItem.WorkExecutionResult.createForFail(-10006, true, true);
            }
            try {
                // On the rerun after a renewal the token was already refreshed below, so it is not
                // refreshed a second time here.
                if (!mAuthTokenRenewed) {
                    ((MiGuestAccount) userAccount).refreshMiCloudToken();
                }
            } catch (Exception e) {
                return AsyncWorkItem.WorkExecutionResult.createForFail(-10007, true, false);
            }
            if (!getWorkItem().isExecutable()) {
                return AsyncWorkItem.WorkExecutionResult.createForUserCancel(-2, true, true);
            }
            MiGuestAccount miGuestAccount = (MiGuestAccount) userAccount;
            // A refresh that returns without error but leaves no token is still treated as a token
            // failure.
            if (miGuestAccount.mMiCloudToken == null) {
                return AsyncWorkItem.WorkExecutionResult.createForFail(-10007, true, false);
            }
            AsyncWorkItem.WorkExecutionResult executionResult = execute(((MiGuestAccount) userAccount).mMiCloudToken);
            // On an auth failure, refresh the token and retry once
            if (getWorkItem().isExecutable()
                    && !executionResult.mOk && !executionResult.mUserCanceled
                    && executionResult.mCode == -40003
                    && !mAuthTokenRenewed) {
                try {
                    // Refreshing here, then recursing with the flag set, means the rerun skips the
                    // refresh at the top and uses this new token.
                    miGuestAccount.refreshMiCloudToken();
                } catch (Exception e) {
                    return AsyncWorkItem.WorkExecutionResult.createForFail(-10007, true, false);
                }
                mAuthTokenRenewed = true;
                return executeStorageTask();
            }
            return executionResult;
        } else {
            return AsyncWorkItem.WorkExecutionResult.createForFail(-10005, true, true);
        }
    }

    /**
     * Subclasses perform the actual storage request with the token; returning code -40003 causes
     * at most one token renewal and rerun per attempt.
     */
    protected abstract AsyncWorkItem.WorkExecutionResult execute(ExtendedAuthToken token);
}
