/*
 * Defines the password-check exchange: the presenter starts a login from an activity, account and
 * token, and the view gets one callback per outcome, such as a frozen account, a wrong password,
 * an expired process or a cancel.
 */
package com.xiaomi.payment.pay.contract;

import android.app.Activity;
import android.os.Bundle;

import com.norlatix.common.base.IHandleError;
import com.norlatix.common.base.IHandleProgress;
import com.norlatix.common.base.IPresenter;
import com.norlatix.common.base.IView;

public class PaymentCheckPasswordContract {
    public interface Presenter extends IPresenter{
        void startLogin(Activity activity, String mAccount, String mToken);
    }

    public interface View extends IView, IHandleError, IHandleProgress {
        void showAccountFrozen();
        void showPasswordError();
        void showProcessExpired();
        void showLoginAccountError(int errCode, String errDesc);

        void handleCheckAuthSuccess();
        void handleUserCanceled();
        /**
         * Only this outcome passes its details on as a Bundle.
         */
        void handleRiskResultReturn(Bundle params);
    }
}
