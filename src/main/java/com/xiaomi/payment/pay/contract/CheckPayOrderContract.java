/*
 * Defines the order-check exchange: the presenter's startCheck begins the check, and the view
 * receives success data, an error code with a description, or a privacy warning.
 */
package com.xiaomi.payment.pay.contract;

import android.os.Bundle;

import com.norlatix.common.base.IHandleError;
import com.norlatix.common.base.IHandleProgress;
import com.norlatix.common.base.IPresenter;
import com.norlatix.common.base.IView;

public class CheckPayOrderContract {
    public interface Presenter extends IPresenter{
        void startCheck();
    }

    public interface View extends IView, IHandleError, IHandleProgress {
        void showPrivacyWarning(int errCode, String errDesc);
        /**
         * Success and error both carry a Bundle along with their other values.
         */
        void handleCheckSuccess(String data, Bundle bundle);
        void handleCheckError(int errorCode, String errorDesc, Bundle bundle);
    }
}
