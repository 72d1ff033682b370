// Stand-in for the Mibi payment SDK's voucher task. Billing is not rebuilt: no payment service
// answers, so redeeming a voucher always ends with a network error and nothing is credited.
package com.xiaomi.payment.task.rxjava;

import android.content.Context;

import com.norlatix.common.data.Session;
import com.norlatix.common.data.SortedParameter;

import java.io.IOException;

import rx.Observable;
import rx.Subscriber;

public class RxVoucherTask implements Observable.OnSubscribe<RxVoucherTask.Result> {
    public static class Result {
        public String mChargeOrderId = "";
        public long mDenominationMibi = 0;
    }

    private SortedParameter mParams = new SortedParameter();

    public RxVoucherTask(Context context, Session session) {
    }

    public void setParams(SortedParameter params) {
        mParams = params;
    }

    @Override
    public void call(Subscriber<? super Result> subscriber) {
        subscriber.onError(new IOException("payment service unavailable"));
    }
}
