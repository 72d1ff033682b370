/*
 * Pairs a presenter that dispatches a message order from a host activity to a target fragment with
 * a view that opens a message screen for a result and reports success.
 */
package com.xiaomi.payment.ui.contract;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import com.norlatix.common.base.IHandleError;
import com.norlatix.common.base.IHandleProgress;
import com.norlatix.common.base.IPresenter;
import com.norlatix.common.base.IView;

public class MessageOrderContract {
    /**
     * Public and static so presenter and view code can match one request code when starting the
     * screen and reading its result.
     */
    public static final int REQUEST_CODE_CHECK_SMS_CODE = 1000;

    public interface Presenter extends IPresenter {
        void dispatchMSGOrder(Activity hostActivity,Fragment targetFragment);
        String[] requestMSGPermission();
    }

    public interface View extends IView, IHandleError, IHandleProgress {
        void startMSGFragmentForResult(Bundle bundle);
        void handleSuccess();
    }

}
