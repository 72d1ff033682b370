/*
 * Runs the e-ink login screen and turns its activity result into a login success or failure for
 * the waiting listener. start registers a result listener on the top activity and then opens the
 * login route. When the matching request code comes back, the listener removes itself and reports
 * either the current user account or an error.
 */
package com.evlerio.reader.domain.account;

import android.app.Activity;
import android.content.Intent;

import com.evlerio.core.app.ManagedActivity;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.common.route.RouteUtils;

public class EinkLoginChooser implements LoginChooser {
    private final Account.LoginListener mListener;

    /**
     * Stateless factory, so the registry can share one instance per account class.
     */
    public static class Factory implements LoginChooserFactory<EinkLoginChooser> {
        @Override
        public EinkLoginChooser build(Account.LoginListener listener) {
            return new EinkLoginChooser(listener);
        }
    }

    public EinkLoginChooser(Account.LoginListener listener) {
        mListener = listener;
    }

    @Override
    public void start() {
        // The top activity must be a ManagedActivity, or this cast throws before anything is
        // registered.
        final ManagedActivity topActivity = (ManagedActivity) DkApp.get().getTopActivity();
        topActivity.addOnActivityResultListener(new ManagedActivity.OnActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                // 17 is the request code of the e-ink login screen
                if (requestCode == 17) {
                    // Removed on the first matching result, so a later result with the same code
                    // is not reported twice.
                    topActivity.removeOnActivityResultListener(this);
                    if (resultCode == Activity.RESULT_OK) {
                        mListener.onLoginOk(AccountManager.get().getUserAccount());
                    } else {
                        // A non-OK result, including a cancelled screen, is reported as an error
                        // with no account.
                        mListener.onLoginError(null, "");
                    }
                }
            }
        });
        // Routed only after the listener is attached, so the result cannot arrive before something
        // is waiting for it.
        RouteUtils.routeToLogin(topActivity);
    }
}
