/*
 * Pairs a presenter that dispatches a recharge of a given amount from a host activity with a view
 * that opens an order screen for a result, starts a query, and shows errors and progress.
 */
package com.xiaomi.payment.ui.contract;

import android.app.Activity;
import android.os.Bundle;

import com.norlatix.common.base.IHandleError;
import com.norlatix.common.base.IHandleProgress;
import com.norlatix.common.base.IPresenter;
import com.norlatix.common.base.IView;

public class MessageChannelContract {

    public interface Presenter extends IPresenter {
        void dispatchChannelRecharge(Activity hostActivity,long amount);
        String[] getRequestPermissionList();
    }

    public interface View extends IView, IHandleError, IHandleProgress{
        void startOrderFragmentForResult(Bundle bundle);
        void startQuery();
    }

}
