/*
 * Turns a failed work result into a blocking check result. For two error codes it posts work that
 * asks the account SDK for a fresh "micloud" auth token and reports Passed or Failed. Any other
 * code is reported as Ignored. The posted runnable and its callbacks write the shared result under
 * a lock and notify the waiting caller, which gives up after ten minutes.
 */
package com.evlerio.reader.domain.micloud;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.os.Bundle;

import com.evlerio.core.app.ManagedApp;
import com.evlerio.core.sys.MainThread;
import com.evlerio.reader.common.async.work.AsyncWorkItem;
import com.evlerio.reader.common.async.work.IAsyncWorkProgressListener;
import com.evlerio.reader.common.misdk.MiSdkManager;
import com.evlerio.reader.common.misdk.MiSdkUtils;

public class AuthFailureErrorChecker {
	
	/**
	 * Stays Ignored if the wait below times out before any branch reports.
	 */
	private IAsyncWorkProgressListener.CheckErrorResult mResult = IAsyncWorkProgressListener.CheckErrorResult.Ignored;
	/**
	 * Lets the wait loop tell a real report from a spurious wakeup, and skip waiting when the
	 * notify fired before the caller reached the loop.
	 */
	private boolean mNotified = false;
	
	/**
	 * Blocks the calling thread until a branch below sets mNotified or ten minutes pass; each
	 * instance holds a single result, which is why CreateFileTasksManager creates a new checker
	 * per call.
	 */
	public IAsyncWorkProgressListener.CheckErrorResult onCheckError(final AsyncWorkItem.WorkExecutionResult errorResult) {
		final Object waitObject = new Object();
		
		MainThread.runLater(new Runnable() {
			@Override
			public void run() {
				Activity activity = ManagedApp.get().getTopActivity();
				// Only authentication related errors trigger a new login attempt
				if (errorResult.mCode == -40003 ||
						errorResult.mCode == -10007) {
					// Without a foreground activity to hand to the SDK, the check fails at once
					// instead of waiting.
					if (activity == null || activity.isFinishing()) {
						synchronized (waitObject) {
							mResult = IAsyncWorkProgressListener.CheckErrorResult.Failed;
							mNotified = true;
							waitObject.notify();
						}
						
						return;
					}
					
					final MiSdkManager manager = MiSdkUtils.getMiSdkManager(activity);
					final Activity finalActivity = activity;
					final AccountManagerCallback<Bundle> callback = new AccountManagerCallback<Bundle>() {
						@Override
						public void run(AccountManagerFuture<Bundle> accountManagerFuture) {
							try {
								// getResult throws if the token request was canceled or failed,
								// which lands in the catch below as Failed; reaching the lock
								// after it means Passed.
								Bundle result = accountManagerFuture.getResult();
								result.getString(AccountManager.KEY_AUTHTOKEN);
								synchronized (waitObject) {
									mResult = IAsyncWorkProgressListener.CheckErrorResult.Passed;
									mNotified = true;
									waitObject.notify();
								}
							} catch (Exception e) {
								synchronized (waitObject) {
									mResult = IAsyncWorkProgressListener.CheckErrorResult.Failed;
									mNotified = true;
									waitObject.notify();
								}
							}
						}
					};
					
					manager.getXiaomiAccount(new MiSdkManager.OnAccountGet() {
						@Override
						public void onAccountGet(Account account) {
							if (account != null) {
								// The result is reported from the callback once the token request
								// completes, not from here.
								manager.getAuthToken(account, "micloud", null, finalActivity,
										callback);
							} else {
								synchronized (waitObject) {
									mResult = IAsyncWorkProgressListener.CheckErrorResult.Failed;
									mNotified = true;
									waitObject.notify();
								}
							}
						}
					});
				} else {
					// Every other error code is handed back as Ignored.
					synchronized (waitObject) {
						mResult = IAsyncWorkProgressListener.CheckErrorResult.Ignored;
						mNotified = true;
						waitObject.notify();
					}
				}
			}
		});
		
		// The loop waits in two-minute slices and stops once 600000 ms have passed since this
		// point, even without a notification.
		long waitStartTime = System.currentTimeMillis();
		synchronized (waitObject) {
			while (!mNotified &&
					System.currentTimeMillis() - waitStartTime <= 10 * 60 * 1000/* ms */) {
				try {
					// An interruption is swallowed and the loop re-checks the flag and the
					// deadline.
					waitObject.wait(2 * 60 * 1000/* ms */);
				} catch (InterruptedException e) {
					
				}
			}
		}

		// Holds whichever result the last notifier wrote, or Ignored on timeout.
		return mResult;
	}
}
