/*
 * Pairs a presenter that submits a voucher code with a view that shows errors and progress and
 * receives the order fee on success.
 */
package com.xiaomi.payment.ui.contract;

import com.norlatix.common.base.IHandleError;
import com.norlatix.common.base.IHandleProgress;
import com.norlatix.common.base.IPresenter;
import com.norlatix.common.base.IView;

public class VoucherContract {

    public interface Presenter extends IPresenter {
        void startVoucher(String voucherCode);
    }

    public interface View extends IView, IHandleError, IHandleProgress {
        void handleSuccess(long orderFee);
    }

}
