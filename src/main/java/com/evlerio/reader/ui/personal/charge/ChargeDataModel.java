/*
 * Asynchronous access to coin data: recharge options, paged bill records and the balance detail.
 * Each call reports through a Callback with either a result or a failure code and message.
 */
package com.evlerio.reader.ui.personal.charge;

import com.evlerio.reader.ui.personal.charge.detail.BookCoinDetail;
import com.evlerio.reader.ui.personal.charge.pojo.BookCoinRechargeInfoPojo;
import com.evlerio.reader.ui.personal.charge.pojo.BookCoinRecordPojo;

import java.util.List;

public interface ChargeDataModel {

    void getBookCoinRechargeList(Callback<List<BookCoinRechargeInfoPojo>> callback);

    void getBookCoinBill(long pageIndex, int pageSize,
                         Callback<EndlessWebQueryResult<List<BookCoinRecordPojo>>> callback);

    void getBookCoinDetail(boolean notify, Callback<BookCoinDetail> callback);

    interface Callback<T> {
        void onResponse(T t);
        void onFail(int code, String msg);
    }
}
