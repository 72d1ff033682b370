// Stand-in for the Mibi payment SDK's gift-card list task. Billing is not rebuilt: no payment
// service answers, so the list request always ends with a network error.
package com.xiaomi.payment.task.rxjava;

import android.content.Context;

import com.norlatix.common.data.Session;

import java.io.IOException;
import java.util.ArrayList;

import rx.Observable;
import rx.Subscriber;

public class RxGiftcardTask implements Observable.OnSubscribe<RxGiftcardTask.Result> {
    public static class Result {
        public static class GiftcardItem {
            public String mGiftcardId = "";
            public long mBalance = 0;
            public long mExpireTime = 0;
            public String mDescription = "";
        }

        public ArrayList<GiftcardItem> mGiftcards = new ArrayList<>();
    }

    private int mType;
    private int mPage = 1;

    public RxGiftcardTask(Context context, Session session) {
    }

    public void setParams(int type) {
        mType = type;
    }

    public void setFirstPage() {
        mPage = 1;
    }

    public void nextPage() {
        mPage++;
    }

    @Override
    public void call(Subscriber<? super Result> subscriber) {
        subscriber.onError(new IOException("payment service unavailable"));
    }
}
