/*
 * Keeps at most one login-method dialog open at a time and passes its single outcome to every
 * caller that asked for a login while it was up. show queues the caller's listener and opens a
 * ChooseLoginDialog only when none is showing, passing itself as the dialog's listener. The
 * dialog's success or error then resets the showing flag, drains the queue and notifies each
 * queued listener once. When an activity is destroyed and no managed activity is left on top, the
 * flag and queue are reset so a later show can open a fresh dialog.
 */
package com.evlerio.reader.domain.account.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.evlerio.core.app.ActivityLifecycleMonitor;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.cloud.DkUserPrivilegeManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ChooseLoginMethodCreator implements Account.LoginListener, ActivityLifecycleMonitor {

    /**
     * Eager singleton; its constructor registers it for activity lifecycle callbacks when the
     * class is initialized.
     */
    private static ChooseLoginMethodCreator mChooseLoginMethodCreator = new ChooseLoginMethodCreator();

    private boolean isShowing = false;
    private ConcurrentLinkedQueue<Account.LoginListener> mLoginListeners = new ConcurrentLinkedQueue<>();

    private ChooseLoginMethodCreator() {
        DkApp.get().addActivityLifecycleMonitor(this);
    }

    public static ChooseLoginMethodCreator get(){
        return mChooseLoginMethodCreator;
    }

    public synchronized void show(Context context, String authTip, List<String> loginMethodLabels, Account.LoginListener listener){
        if (listener != null) {
            mLoginListeners.add(listener);
        }
        // A second call while the dialog is up only adds its listener, so both callers receive the
        // same result.
        if (isShowing){
            return;
        }
        isShowing = true;

        new ChooseLoginDialog(context, createViewCreator(authTip), loginMethodLabels, this).show();
    }

    private ChooseLoginDialog.ViewCreator createViewCreator(String authTip){
        DkUserPrivilegeManager.LoginRewardTask loginRewardTask = DkUserPrivilegeManager.get().getLoginRewardTask();
        // With no reward task, or one that is not valid, the plain view with the auth tip is used;
        // otherwise the view shows the task's coin count and authTip is not passed on.
        if(loginRewardTask == null || !loginRewardTask.isValid()) {
            return new ChooseLoginDialog.NormalViewCreator(authTip);
        }else{
            int rewardCoinCount = loginRewardTask.getRewardCoinCount();
            return new ChooseLoginDialog.RewardViewCreator(rewardCoinCount);
        }
    }

    @Override
    public void onLoginOk(Account account) {
        isShowing = false;
        List<Account.LoginListener> listeners = new ArrayList<>(mLoginListeners);
        // Cleared before notifying so these listeners are not called again by a later dialog.
        mLoginListeners.clear();
        for(Account.LoginListener listener : listeners) {
            listener.onLoginOk(account);
        }
    }

    @Override
    public void onLoginError(Account account, String description) {
        isShowing = false;
        List<Account.LoginListener> listeners = new ArrayList<>(mLoginListeners);
        mLoginListeners.clear();
        for(Account.LoginListener listener : listeners) {
            listener.onLoginError(account, description);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if(DkApp.get().getTopManagedActivity() == null){
            isShowing = false;
            mLoginListeners.clear();
        }
    }

}
