/*
 * Personal-center row that opens the book coin top-up page and shows the signed-in user's coin
 * balance and total award coins. loadBookCoin drives it: it clears the display when logged out,
 * otherwise it shows any cached totals and starts at most one WebSession fetch. A generation
 * counter, bumped on account changes and logout, lets a finished fetch see that its account is
 * outdated, drop its result and load again. Loads are triggered on activation, on account-change
 * callbacks, and by a broadcast receiver registered while the row is active.
 */
package com.evlerio.home.personal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.home.R;
import com.evlerio.home.domain.account.AccountManager;
import com.evlerio.home.domain.charge.BookCoinService;
import com.evlerio.home.domain.charge.detail.BookCoinDetail;
import com.evlerio.reader.common.route.RouteUtils;
import com.evlerio.reader.common.ui.LoginDialog;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.services.LoginAccountInfo;

public class ChargeItem extends PersonalCenterItem implements AccountManager.OnAccountInfoChanged {
    /**
     * -1 means not yet known; both totals stay -1 until a fetch succeeds and go back to -1 on
     * logout.
     */
    private int mTotalCoin = -1;
    private int mTotalReward = -1;
    /**
     * True while a fetch session is open; new fetch requests are ignored meanwhile.
     */
    private boolean isLoading;
    /**
     * Bumped whenever the account changes; each fetch captures it to tell whether its result still
     * belongs to the current account.
     */
    private int mAccountGeneration;
    private BroadcastReceiver refreshBookCoinBroadCast;

    public ChargeItem(ManagedContextBase context) {
        super(context,
                R.drawable.payment__shared__icon_gold_symbol,
                R.string.home_personal__personal_center_view__charge);
    }

    @Override
    protected void onAttachToStub() {
        super.onAttachToStub();
        AccountManager.get().addAccountInfoChangedListener(this);
    }

    @Override
    protected void onDetachFromStub() {
        super.onDetachFromStub();
        AccountManager.get().removeAccountInfoChangedListener(this);
    }

    @Override
    protected void onActive(boolean firstTime) {
        super.onActive(firstTime);
        regRefreshBookCoinBroadCast();
        loadBookCoin();
        findViewById(R.id.personal__cell__top_line).setVisibility(View.VISIBLE);
    }

    private void loadBookCoin() {
        LoginAccountInfo accountInfo = AccountManager.get().getAccountInfo();
        if (accountInfo == null) {
            // Logging out bumps the generation, so a fetch still running for the previous account
            // discards its result.
            mAccountGeneration++;
            mTotalCoin = -1;
            mTotalReward = -1;
            hideBookCoin();
            return;
        }
        // Shows cached totals at once while a fresh fetch runs; with both at -1 the row keeps its
        // current visibility.
        if(mTotalReward != -1 || mTotalCoin != -1){
            showBookCoin(mTotalCoin, mTotalReward);
        }
        tryFreshTotalCoin(accountInfo);
    }

    private void tryFreshTotalCoin(final LoginAccountInfo accountInfo) {
        // Requests never overlap. Calls made while one is running are dropped, not queued, unless
        // the account changed meanwhile. The flag is cleared in onSessionClosed.
        if (isLoading) {
            return;
        } else {
            isLoading = true;
        }
        final int generation = mAccountGeneration;
        new WebSession() {
            private boolean mGot;
            private int mNewCoin;
            private int mNewReward;

            @Override
            protected void onSessionTry() throws Exception {
                BookCoinService service = new BookCoinService(this, accountInfo);
                WebQueryResult<BookCoinDetail> detail = service.getBookCoinDetail();

                // Only a zero status code with a value counts; otherwise mGot stays false and the
                // old totals remain. The reward is the sum of every award's coins, e.g. awards of
                // 5 and 20 give 25.
                if (detail.mStatusCode == 0 && detail.mValue != null) {
                    mNewCoin = detail.mValue.mBalance;
                    mNewReward = 0;
                    for (BookCoinDetail.Award award : detail.mValue.mAwards) {
                        mNewReward += award.mCoin;
                    }
                    mGot = true;
                }
            }

            @Override
            protected void onSessionSucceeded() {
                // Result for a superseded account: ignored here, and onSessionClosed starts a new
                // load.
                if (generation != mAccountGeneration) {
                    return;
                }
                if (mGot) {
                    mTotalCoin = mNewCoin;
                    mTotalReward = mNewReward;
                }
                // When the fetch produced nothing, this still redisplays the previous totals if
                // any are known.
                if(mTotalReward != -1 || mTotalCoin != -1){
                    showBookCoin(mTotalCoin, mTotalReward);
                }
            }

            // Failures leave the cached totals on screen unchanged.
            @Override
            protected void onSessionFailed() {
            }

            @Override
            protected void onSessionClosed() {
                super.onSessionClosed();
                // Clearing the flag here covers success and failure alike. If the account changed
                // while the request ran, loading again makes up for the calls that were dropped.
                isLoading = false;
                if (generation != mAccountGeneration) {
                    loadBookCoin();
                }
            }
        }.open();
    }

    private void showBookCoin(int totalCoin, int totalReward) {
        TextView bookCoinTV = (TextView) findViewById(R.id.personal__sub_title);
        bookCoinTV.setVisibility(View.VISIBLE);
        // Negative values, such as the -1 sentinel, are shown as 0.
        bookCoinTV.setText(String.format(getString(R.string.home_personal__personal_center_view__balance),
                Math.max(0, totalCoin), Math.max(0, totalReward)));
    }

    private void hideBookCoin() {
        findViewById(R.id.personal__sub_title).setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        LoginAccountInfo accountInfo = AccountManager.get().getAccountInfo();
        if (accountInfo == null) {
            LoginDialog.showDialog(getContext());
        } else {
            RouteUtils.routeToChargeBookCoin(getContext());
        }
    }

    @Override
    public void onAccountInfoChanged() {
        // Bumps first so a fetch still running for the old account is discarded. loadBookCoin
        // bumps again when the user has logged out, which does no harm because only inequality is
        // checked.
        mAccountGeneration++;
        loadBookCoin();
    }

    /**
     * Called on each activation and undone in onDeactive, so the receiver is registered only while
     * the item is active; each broadcast on this action reloads the balance.
     */
    private void regRefreshBookCoinBroadCast() {
        refreshBookCoinBroadCast = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                loadBookCoin();
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dangdang.reader.broadcast.refresh.bookcoin");
        getContext().registerReceiver(refreshBookCoinBroadCast, filter);
    }

    @Override
    protected void onDeactive() {
        super.onDeactive();
        // Null until the first activation has registered a receiver.
        if (refreshBookCoinBroadCast != null) {
            getContext().unregisterReceiver(refreshBookCoinBroadCast);
        }
    }
}
