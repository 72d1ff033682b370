/*
 * Pairs a presenter that submits a prepaid card's number and password with a view that shows
 * errors and progress and receives the order fee.
 */
package com.xiaomi.payment.ui.contract;

import com.norlatix.common.base.IHandleError;
import com.norlatix.common.base.IHandleProgress;
import com.norlatix.common.base.IPresenter;
import com.norlatix.common.base.IView;

public class PrepaidCardChannelContract {

    public interface Presenter extends IPresenter {
        void startPrepaidCard(String cardNumber, String cardPassword);
    }

    public interface View extends IView, IHandleError, IHandleProgress {
        void handleSuccess(long orderFee);
    }

}
