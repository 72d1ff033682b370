/*
 * Fetches coin data from the web service. Each operation first queries the user account. It then
 * opens a WebSession whose try step builds a BookCoinService for that account and runs the request
 * for that operation. A nonzero status code or a null value is reported as onFail with the
 * server's code and message. Otherwise the result goes to onResponse. An account query error fails
 * with -1 and a session failure fails with -2. Callbacks are not posted to any particular thread
 * here.
 */
package com.evlerio.reader.ui.personal.charge;

import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.ui.personal.charge.detail.BookCoinDetail;
import com.evlerio.reader.ui.personal.charge.pojo.BookCoinRechargeInfoPojo;
import com.evlerio.reader.ui.personal.charge.pojo.BookCoinRecordPojo;

import java.util.List;

public class RemoteChargeDataModel implements ChargeDataModel {

    /**
     * Shared steps for all three requests: account lookup, session setup and failure codes.
     * Subclasses supply only the service call and how its result is checked.
     */
    private abstract class CommonPrecondition<T> {

        abstract void onServiceCreated(BookCoinService service, Callback<T> callback) throws Exception;

        void open(final Callback<T> callback) {
            AccountManager.get().queryUserAccount(new AccountManager.QueryAccountListener() {
                @Override
                public void onQueryAccountOk(final Account account) {
                    new WebSession() {

                        @Override
                        protected void onSessionTry() throws Exception {
                            BookCoinService service = new BookCoinService(this, account);
                            CommonPrecondition.this.onServiceCreated(service, callback);
                        }

                        @Override
                        protected void onSessionFailed() {
                            // -2 with an empty message stands for a failed session, as distinct
                            // from server status codes.
                            callback.onFail(-2, "");
                        }

                        @Override
                        protected void onSessionSucceeded() {

                        }
                    }.open();
                }

                @Override
                public void onQueryAccountError(Account account, String cause) {
                    // -1 with a fixed prompt to log in reports that no usable account was found.
                    callback.onFail(-1, "请先登录账号");
                }
            });
        }
    }

    @Override
    public void getBookCoinRechargeList(Callback<List<BookCoinRechargeInfoPojo>> callback) {
        new CommonPrecondition<List<BookCoinRechargeInfoPojo>>() {
            @Override
            void onServiceCreated(BookCoinService service, Callback<List<BookCoinRechargeInfoPojo>> callback) throws Exception {
                WebQueryResult<List<BookCoinRechargeInfoPojo>> chargeList = service.getBookCoinChargeList();

                // Status 0 with a null value still fails, and the code passed on is 0.
                if (chargeList.mStatusCode != 0 || chargeList.mValue == null) {
                    callback.onFail(chargeList.mStatusCode, chargeList.mStatusMessage);
                } else {
                    callback.onResponse(chargeList.mValue);
                }
            }
        }.open(callback);
    }

    @Override
    public void getBookCoinBill(final long pageIndex, final int pageSize,
                                Callback<EndlessWebQueryResult<List<BookCoinRecordPojo>>> callback) {
        new CommonPrecondition<EndlessWebQueryResult<List<BookCoinRecordPojo>>>() {
            @Override
            void onServiceCreated(BookCoinService service, Callback<EndlessWebQueryResult<List<BookCoinRecordPojo>>> callback) throws Exception {
                EndlessWebQueryResult<List<BookCoinRecordPojo>> bookCoinBill = service.getBookCoinBill(pageIndex, pageSize);
                if (bookCoinBill.mStatusCode != 0 || bookCoinBill.mValue == null) {
                    callback.onFail(bookCoinBill.mStatusCode, bookCoinBill.mStatusMessage);
                } else {
                    // The whole result is passed on rather than only mValue, so the caller keeps
                    // hasMore for paging.
                    callback.onResponse(bookCoinBill);
                }
            }
        }.open(callback);
    }

    @Override
    public void getBookCoinDetail(boolean notify, Callback<BookCoinDetail> callback) {
        new CommonPrecondition<BookCoinDetail>() {
            @Override
            void onServiceCreated(BookCoinService service, Callback<BookCoinDetail> callback) throws Exception {
                WebQueryResult<BookCoinDetail> result = service.getBookCoinDetail();
                if (result.mStatusCode != 0 || result.mValue == null) {
                    callback.onFail(result.mStatusCode, result.mStatusMessage);
                } else {
                    callback.onResponse(result.mValue);
                }
            }
        }.open(callback);
    }
}
