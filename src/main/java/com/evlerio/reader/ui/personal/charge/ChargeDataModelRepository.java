/*
 * Wraps another ChargeDataModel and re-posts its callbacks onto the given Handler, so callers get
 * results on that handler's thread. The balance detail is also cached in memory. A detail request
 * without notify answers straight from the cache if it holds a value. A request with notify, or
 * one made while the cache is empty, goes to the wrapped model, and a successful response is
 * stored. Recharge list and bill requests are passed straight through with no caching.
 */
package com.evlerio.reader.ui.personal.charge;

import android.os.Handler;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.reader.ui.personal.charge.detail.BookCoinDetail;
import com.evlerio.reader.ui.personal.charge.pojo.BookCoinRechargeInfoPojo;
import com.evlerio.reader.ui.personal.charge.pojo.BookCoinRecordPojo;

import java.util.ArrayList;
import java.util.List;

public class ChargeDataModelRepository implements ChargeDataModel {

    private final ManagedContext mContext;
    private final ChargeDataModel mRemote;
    private final Handler mHandler;

    /**
     * Last successful balance detail. It is null before the first response and after any request
     * made with notify.
     */
    private BookCoinDetail mBookCoinDetailCache;

    /**
     * Created on the first detail request that misses the cache. Every callback of a cache-missing
     * request is added to it.
     */
    private CachedCallbacks mCachedCallbacks;

    public ChargeDataModelRepository(ManagedContext context, ChargeDataModel remote, Handler handler) {
        mContext = context;
        mRemote = remote;
        mHandler = handler;
    }

    @Override
    public void getBookCoinRechargeList(final Callback<List<BookCoinRechargeInfoPojo>> callback) {
        mRemote.getBookCoinRechargeList(new Callback<List<BookCoinRechargeInfoPojo>>() {
            @Override
            public void onResponse(final List<BookCoinRechargeInfoPojo> bookCoinRechargeInfoPojos) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResponse(bookCoinRechargeInfoPojos);
                    }
                });
            }

            @Override
            public void onFail(final int code, final String msg) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFail(code, msg);
                    }
                });
            }
        });
    }

    @Override
    public void getBookCoinBill(long pageIndex, int pageSize,
                                final Callback<EndlessWebQueryResult<List<BookCoinRecordPojo>>> callback) {
        mRemote.getBookCoinBill(pageIndex, pageSize, new Callback<EndlessWebQueryResult<List<BookCoinRecordPojo>>>() {
            @Override
            public void onResponse(final EndlessWebQueryResult<List<BookCoinRecordPojo>> result) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResponse(result);
                    }
                });
            }

            @Override
            public void onFail(final int code, final String msg) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFail(code, msg);
                    }
                });
            }
        });
    }

    @Override
    public void getBookCoinDetail(boolean notify, final Callback<BookCoinDetail> callback) {
        // notify forces a new remote request by dropping the cached detail first.
        if (notify) {
            mBookCoinDetailCache = null;
        }

        if (mBookCoinDetailCache == null) {
            if (mCachedCallbacks == null) {
                mCachedCallbacks = new CachedCallbacks();
            }
            mCachedCallbacks.add(callback);

            // Each cache miss starts its own remote request. Two calls made before the first
            // response both reach the wrapped model.
            mRemote.getBookCoinDetail(notify, new Callback<BookCoinDetail>() {
                @Override
                public void onResponse(final BookCoinDetail bookCoinDetail) {
                    // The cache is written on the thread that calls this callback, before the
                    // result is posted to the handler.
                    mBookCoinDetailCache = bookCoinDetail;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(bookCoinDetail);
                        }
                    });
                }

                @Override
                public void onFail(final int code, final String msg) {
                    // A failure leaves the cache null, so the next detail request retries the
                    // remote call.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFail(code, msg);
                        }
                    });
                }
            });

        } else {
            // A cache hit is delivered at once on the caller's own thread, not posted through the
            // handler.
            callback.onResponse(mBookCoinDetailCache);
        }
    }

    /**
     * Delivers one detail response or failure to every collected callback, in the order they were
     * added, inside a single posted runnable.
     */
    private class CachedCallbacks implements Callback<BookCoinDetail> {

        /**
         * Only grows; add appends, and nothing here removes entries.
         */
        private List<Callback<BookCoinDetail>> mCallbacks = new ArrayList<>();

        @Override
        public void onResponse(final BookCoinDetail bookCoinDetail) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Callback callback : mCallbacks) {
                        callback.onResponse(bookCoinDetail);
                    }
                }
            });
        }

        @Override
        public void onFail(final int code, final String msg) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Callback callback : mCallbacks) {
                        callback.onFail(code, msg);
                    }
                }
            });
        }

        void add(Callback<BookCoinDetail> callback) {
            mCallbacks.add(callback);
        }
    }
}
