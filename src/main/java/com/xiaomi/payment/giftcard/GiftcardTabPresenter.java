/*
 * Loads the gift card list of one type for a tab, page by page, and reports each outcome to the
 * tab's view. A single task, built in onInit, holds the paging position. Each fetch moves the task
 * to the first or the next page, runs it off the main thread and hands the result to a fresh
 * listener that knows whether it asked for the first page. Success, server errors and network
 * failures each end by hiding the progress indicator that was shown on subscribe. onInit must run
 * before any fetch, because the fetch methods use the task without a null check.
 */
package com.xiaomi.payment.giftcard;

import android.content.Context;
import android.os.Bundle;

import com.norlatix.common.base.Presenter;
import com.norlatix.common.exception.rxjava.ExceptionDispatcher;
import com.norlatix.common.exception.rxjava.NetworkExceptionHandler;
import com.norlatix.common.task.rxjava.RxBaseErrorHandleTaskListener;
import com.xiaomi.payment.platform.R;
import com.xiaomi.payment.task.rxjava.RxGiftcardTask;

import java.util.ArrayList;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

class GiftcardTabPresenter extends Presenter<GiftcardContract.GiftcardTabView> implements GiftcardContract.Presenter {
    private RxGiftcardTask mGiftcardTask;
    /**
     * The same id is used to show and to hide the indicator, so every path that ends a fetch
     * passes it with false.
     */
    public static final int PROGRESS_ID_FETCH_GIFTCARD = 0;
    private int mGiftcardType;

    public GiftcardTabPresenter(int giftcardType) {
        super(GiftcardContract.GiftcardTabView.class);
        this.mGiftcardType = giftcardType;
    }

    @Override
    public void onInit(Bundle savedInstanceState) {
        // The null check means a repeated init keeps the existing task and its paging state.
        if (mGiftcardTask == null) {
            mGiftcardTask = new RxGiftcardTask(getContext(), getSession());
            mGiftcardTask.setParams(mGiftcardType);
        }
    }

    @Override
    public void fetchGiftcards(boolean isFirstPage) {
        if (isFirstPage) {
            getGiftcardsFirstPage();
        } else {
            getGiftcardsNextPage();
        }
    }

    private void getGiftcardsFirstPage() {
        mGiftcardTask.setFirstPage();
        mGiftcardTask.setParams(mGiftcardType);
        GiftcardListTaskListener listener = new GiftcardListTaskListener(getContext());
        // A new listener and network handler are made for each request, so each one carries its
        // own first-page flag.
        listener.getDispatcher().register(new GiftcardNetworkExceptionHandler(getContext()));
        listener.setFirstPage(true);
        // The first subscribeOn, nearest the source, decides where the task runs (the io
        // scheduler). The later mainThread subscribeOn governs only doOnSubscribe, so the progress
        // indicator is shown on the main thread before the task starts, and observeOn delivers the
        // results back on the main thread.
        Observable.create(mGiftcardTask)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        getView().handleProgress(PROGRESS_ID_FETCH_GIFTCARD, true);
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(listener);
    }

    private void getGiftcardsNextPage() {
        // This follows the same pipeline as the first-page fetch; only the paging call and the
        // flag given to the listener differ.
        mGiftcardTask.nextPage();
        mGiftcardTask.setParams(mGiftcardType);
        GiftcardListTaskListener listener = new GiftcardListTaskListener(getContext());
        listener.getDispatcher().register(new GiftcardNetworkExceptionHandler(getContext()));
        listener.setFirstPage(false);
        Observable.create(mGiftcardTask)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        getView().handleProgress(PROGRESS_ID_FETCH_GIFTCARD, true);
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(listener);
    }

    private class GiftcardListTaskListener extends RxBaseErrorHandleTaskListener<RxGiftcardTask.Result> {
        private boolean mIsFirstPage;

        public GiftcardListTaskListener(Context context) {
            super(context);
        }

        public void setFirstPage(boolean firstPage) {
            this.mIsFirstPage = firstPage;
        }

        @Override
        protected void handleError(int errorCode, String errorMessage, Throwable throwable) {
            // Progress is hidden before the error is passed on, so the indicator does not stay up
            // behind the error.
            getView().handleProgress(PROGRESS_ID_FETCH_GIFTCARD, false);
            getView().handleError(errorCode, errorMessage, throwable);
        }

        @Override
        protected void handleSuccess(RxGiftcardTask.Result result) {
            getView().handleProgress(PROGRESS_ID_FETCH_GIFTCARD, false);
            ArrayList<RxGiftcardTask.Result.GiftcardItem> list = result.mGiftcards;
            // An empty first page gets the empty state with the type's label. An empty later page
            // still goes to showGiftcardList with false, and the list may be null there. A
            // non-empty page passes the first-page flag through unchanged.
            if (list == null || list.isEmpty()) {
                if (mIsFirstPage) {
                    getView().showGiftcardEmpty(getTypeString());
                } else {
                    getView().showGiftcardList(false, list);
                }
            } else {
                if (mIsFirstPage) {
                    getView().showGiftcardList(true, list);
                } else {
                    getView().showGiftcardList(false, list);
                }
            }
        }
    }

    private String getTypeString() {
        String typeString = null;
        // Cases 1 to 3 match the contract's type constants. Any other type throws
        // IllegalStateException, so a tab built with a bad type fails here only when its first
        // page comes back empty.
        switch (mGiftcardType) {
            case 1:
                typeString = getContext().getString(R.string.mibi_giftcard_available);
                break;
            case 2:
                typeString = getContext().getString(R.string.mibi_giftcard_unavailable);
                break;
            case 3:
                typeString = getContext().getString(R.string.mibi_giftcard_used);
                break;
            default:
                throw new IllegalStateException("gift card type error , type = " + mGiftcardType);
        }
        return typeString;
    }

    private class GiftcardNetworkExceptionHandler extends NetworkExceptionHandler {
        public GiftcardNetworkExceptionHandler(Context context) {
            super(context);
        }

        @Override
        public boolean handle(Throwable throwable, Bundle out, ExceptionDispatcher dispatcher) {
            // A description already in the bundle is kept, and the generic network summary is used
            // only when none is present.
            if (!out.containsKey("errDesc")) {
                out.putString("errDesc", getContext().getString(R.string.mibi_error_network_summary));
            }
            getView().handleProgress(PROGRESS_ID_FETCH_GIFTCARD, false);
            getView().showNetworkError(out.getString("errDesc"));
            // Always returns true after hiding progress and showing the error.
            return true;
        }

    }
}
