/*
 * Keeps one process-wide copy of the logged-in user's coin balance and total reward coins, and
 * pushes both to subscribed observers. On subscribe, an observer first gets the cached pair if it
 * belongs to the current account. Each subscribe then starts a remote fetch. The fetch sums the
 * award coins and applies the result on the main thread through setTotalCoin, which notifies
 * observers only when a value changed. A value of -1 in both fields means there is no value yet.
 */
package com.evlerio.reader.ui.personal.charge;

import android.text.TextUtils;

import com.evlerio.core.sys.MainThread;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.UserAccount;
import com.evlerio.reader.ui.personal.charge.detail.BookCoinDetail;

import java.util.LinkedList;

public class BookCoinSource {

    /**
     * -1 means no value. It is the starting state and the state setCacheInvalid resets to.
     */
    private int mTotalCoin = -1;
    private int mTotalReward = -1;

    private final LinkedList<Observable> mObservables = new LinkedList<>();
    private final ChargeDataModel mDataModel = new RemoteChargeDataModel();
    /**
     * Login name of the account the cached totals were fetched for. isCacheValid compares it with
     * the current account, so a cached value is not shown to a different user.
     */
    private String mCachedAccount;

    private BookCoinSource() {
        // private constructor
    }

    public void subscribe(Observable observable) {
        // The cached pair goes only to the new observer, and before it joins the list. A later
        // change from the refresh then reaches it through notifyObserve.
        if (isCacheValid()) {
            observable.onValue(mTotalCoin, mTotalReward);
        }

        mObservables.add(observable);
        onSubscribe();
    }

    private void onSubscribe() {
        triggerRefresh();
    }

    private void triggerRefresh() {
        mDataModel.getBookCoinDetail(true, new ChargeDataModel.Callback<BookCoinDetail>() {
            @Override
            public void onResponse(BookCoinDetail bookCoinDetail) {
                // Reward is the sum of all award coins. For example, a balance of 120 with awards
                // of 30 and 20 gives the pair (120, 50).
                int tempTotalCoin = bookCoinDetail.mBalance;
                int tempTotalReward = 0;
                for (BookCoinDetail.Award award : bookCoinDetail.mAwards) {
                    tempTotalReward += award.mCoin;
                }
                final int finalTotalCoin = tempTotalCoin;
                final int finalTotalReward = tempTotalReward;
                MainThread.run(new Runnable() {
                    @Override
                    public void run() {
                        setTotalCoin(finalTotalCoin, finalTotalReward);
                    }
                });
            }

            // A failed fetch leaves the current totals and observers untouched.
            @Override
            public void onFail(int code, String msg) {
                // ignore
            }
        });
    }

    private boolean isCacheValid() {
        UserAccount userAccount = AccountManager.get().getUserAccount();
        if (userAccount == null) {
            return false;
        } else {
            // The cache is valid only if a balance has been set and it was fetched for the account
            // now logged in.
            return mTotalCoin != -1 &&
                    TextUtils.equals(mCachedAccount, userAccount.getLoginName());
        }
    }

    public void unsubscribe(Observable observable) {
        mObservables.remove(observable);
    }

    public void setTotalCoin(int totalCoin, int totalReward) {
        int oldTotalCoin = mTotalCoin;
        int oldTotalReward = mTotalReward;
        mTotalCoin = totalCoin;
        mTotalReward = totalReward;
        UserAccount userAccount = AccountManager.get().getUserAccount();
        mCachedAccount = userAccount != null ? userAccount.getLoginName() : null;
        // Observers hear only real changes. Setting the same pair again, for example after a
        // refresh that returns the same numbers, notifies no one.
        if (oldTotalCoin != totalCoin || oldTotalReward != totalReward) {
            notifyObserve();
        }
    }

    public void setCacheInvalid() {
        // Resetting to -1 notifies observers if the totals had a value, so views can clear. The
        // refetch then fills the cache again.
        setTotalCoin(-1, -1);
        triggerRefresh();

    }

    private void notifyObserve() {
        for (Observable observable : mObservables) {
            observable.onValue(mTotalCoin, mTotalReward);
        }
    }

    public static BookCoinSource get() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Holder class so the single instance is built on first use of get().
     */
    private static final class InstanceHolder {
        private static final BookCoinSource INSTANCE = new BookCoinSource();
    }

    public interface Observable {
        void onValue(int coin, int reward);
    }
}
