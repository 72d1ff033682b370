/*
 * Defines the payment step: startPay takes the payment flags and the channel, and the view is told
 * where to go next, whether a password check, an SMS code, a recharge, phone binding or success.
 */
package com.xiaomi.payment.pay.contract;

import android.os.Bundle;

import com.norlatix.common.base.IHandleError;
import com.norlatix.common.base.IHandleProgress;
import com.norlatix.common.base.IPresenter;
import com.norlatix.common.base.IView;

public class PaymentOrderInfoContract {
    public interface Presenter extends IPresenter{
        void startPay(boolean paySuccess, boolean needPayPassword, int paymentChannel, boolean payPassword);
    }

    public interface View extends IView, IHandleError, IHandleProgress {
        void showAccountFrozen();
        void showProcessExpired();
        void goPasswordCheck();
        void goPaySuccess(Bundle params);
        void goSMSCodeCheck(Bundle params);
        void goRechargeAndPay(Bundle params);
        void goBindPhoneDialog(Bundle params);

        /**
         * Errors carry a code, a description and a Bundle of parameters.
         */
        void handlePaymentError(int errCode, String errDesc, Bundle param);
    }
}
