/*
 * Submits a voucher code for the current payment process and reports the outcome to the bound
 * view. onInit stores the process id from the arguments, and startVoucher sends it with each
 * request, so init must run before any voucher is submitted. startVoucher sends the sorted
 * parameters through an RxVoucherTask off the main thread and shows progress while it waits.
 * Errors, and successes that carry a charge order id, are forwarded to the view.
 */
package com.xiaomi.payment.channel.presenter;

import android.os.Bundle;
import android.text.TextUtils;

import com.norlatix.common.base.Presenter;
import com.norlatix.common.data.SortedParameter;
import com.norlatix.common.task.rxjava.RxBaseErrorHandleTaskListener;
import com.xiaomi.payment.task.rxjava.RxVoucherTask;
import com.xiaomi.payment.ui.contract.VoucherContract;

import junit.framework.Assert;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

public class VoucherChannelPresenter extends Presenter<VoucherContract.View> implements VoucherContract.Presenter {

    /**
     * Used both to show the voucher-fetch progress when the request starts and to hide it on the
     * empty-order success path.
     */
    public static final int PROGRESS_ID_FETCH_VOUCHER = 1;

    private static final String TAG = "VoucherChannelPresenter";
    private String mProcessId;
    private RxVoucherTask mVoucherTask;

    public VoucherChannelPresenter() {
        super(VoucherContract.View.class);
    }

    @Override
    protected void onInit(Bundle savedInstanceState) {
        super.onInit(savedInstanceState);

        // Read once at init and reused by every startVoucher call.
        mProcessId = getArguments().getString("processId");
    }


    @Override
    public void startVoucher(String voucherCode) {
        // A null code throws junit's AssertionFailedError before any request is built, but an
        // empty string still passes.
        junit.framework.Assert.assertNotNull(voucherCode);

        SortedParameter parameter = new SortedParameter();

        parameter.add("processId", mProcessId);
        parameter.add("voucherCode", voucherCode);

        // Each call builds a fresh task and replaces the field, so only the most recent request
        // stays referenced.
        mVoucherTask = new RxVoucherTask(getContext(), getSession());
        mVoucherTask.setParams(parameter);
        // The io scheduler nearest the source runs the task, and results come back on the main
        // thread. The later main-thread subscribeOn makes the doOnSubscribe progress call run on
        // the UI thread.
        Observable.create(mVoucherTask)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        getView().handleProgress(PROGRESS_ID_FETCH_VOUCHER, true);
                    }
                }).subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxBaseErrorHandleTaskListener<RxVoucherTask.Result>(getContext()) {

                    @Override
                    protected void handleError(int errCode, String errMsg, Throwable throwable) {
                        // Passes the listener's error code, message and cause to the view
                        // unchanged.
                        getView().handleError(errCode, errMsg, throwable);
                    }

                    @Override
                    protected void handleSuccess(RxVoucherTask.Result result) {
                        // A success without a charge order id reaches neither handleSuccess nor
                        // handleError on the view; only the progress is closed.
                        if (!TextUtils.isEmpty(result.mChargeOrderId)) {
                            // Only the denomination reaches the view; the order id only decides
                            // which branch runs.
                            getView().handleSuccess(result.mDenominationMibi);
                        } else {
                            getView().handleProgress(PROGRESS_ID_FETCH_VOUCHER, false);
                        }
                    }
                });
    }
}
