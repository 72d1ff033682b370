/*
 * Adds a new account through MiSdkManager and moves the login job on if an account exists
 * afterwards. next asks the SDK to add an account with this object as callback. run takes the
 * returned intent, launches it for a result from the top ManagedActivity and registers this object
 * as that activity's result listener. onActivityResult, on RESULT_OK, looks the account up again
 * and switches the job to its get-auth-token state; every other outcome goes to the fail state
 * with an empty cause.
 */
package com.evlerio.reader.domain.account.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.evlerio.core.app.ManagedActivity;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.common.misdk.MiSdkManager;
import com.evlerio.reader.common.misdk.MiSdkUtils;

import java.lang.ref.WeakReference;

public class AddMiAccountState implements LoginProcessState, AccountManagerCallback<Bundle>, ManagedActivity.OnActivityResultListener {

    private static final int REQUEST_CODE_ADD_ACCOUNT = 1;
    private final LoginMiAccountJob mLoginJob;
    /**
     * Weak so a pending listener does not keep a finished activity alive; it is used only to
     * unregister this listener.
     */
    private WeakReference<ManagedActivity> mCurrentActivity;

    public AddMiAccountState(LoginMiAccountJob loginJob) {
        mLoginJob = loginJob;
    }

    @Override
    public void next() {
        Context context = DkApp.get().getApplicationContext();
        MiSdkManager miSM = MiSdkUtils.getMiSdkManager(context, true);
        miSM.addXiaomiAccount("reader", null, null, null, this);
    }

    @Override
    public void run(AccountManagerFuture<Bundle> future) {
        try {
            Bundle b = future.getResult();
            Intent intent = (Intent) b.getParcelable(AccountManager.KEY_INTENT);
            Activity activity = DkApp.get().getTopActivity();

            // Without an intent to start, or when the top activity is not a ManagedActivity that
            // can report results back, the account cannot be added, so the login fails.
            if(intent != null && (activity instanceof ManagedActivity)){
                ManagedActivity managedActivity = (ManagedActivity) activity;
                mCurrentActivity = new WeakReference<>(managedActivity);
                managedActivity.addOnActivityResultListener(this);
                managedActivity.startActivityForResult(intent, REQUEST_CODE_ADD_ACCOUNT);
            } else {
                setFailState();
            }
        } catch (Throwable e) {
            clearActivityResultListener();
            setFailState();
        }

    }

    private void clearActivityResultListener(){
        if(mCurrentActivity != null && mCurrentActivity.get() != null) {
            mCurrentActivity.get().removeOnActivityResultListener(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are ignored and the listener stays registered.
        if (requestCode == REQUEST_CODE_ADD_ACCOUNT) {
            if (resultCode == Activity.RESULT_OK) {
                final Context context = DkApp.get().getApplicationContext();
                final MiSdkManager miSdkManager = MiSdkUtils.getMiSdkManager(context, true);
                miSdkManager.applyAccountVisibility();
                miSdkManager.getXiaomiAccount(new MiSdkManager.OnAccountGet() {
                    @Override
                    public void onAccountGet(Account account) {
                        if (account != null) {
                            mLoginJob.setState(mLoginJob.getGetAuthTokenState());
                        } else {
                            setFailState();
                        }
                    }
                });
            }else{
                setFailState();
            }
            // Unregistered once the add-account request has been answered, on either outcome, so a
            // later result with the same code is not handled again.
            clearActivityResultListener();
        }

    }

    private void setFailState(){
        LoginFailState failState = mLoginJob.getFailState();
        failState.setCause("");
        mLoginJob.setState(failState);
    }


}
