/*
 * Shows a paged list of a user's book coins: one summary row, an optional row for the paid
 * balance, then one row per reward grant. The scene builds a list view inside a pager and uses an
 * adapter whose load-more hook fetches the detail from the shared charge model. onActive starts a
 * refresh, and the adapter's load hook then calls loadData. display converts the response into
 * renders. The isLoading flag is set in onActive and cleared by either callback, so a second
 * activation cannot start an overlapping refresh.
 */
package com.evlerio.reader.ui.personal.charge.detail;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.einkreader.R;
import com.evlerio.reader.common.ui.Scene;
import com.evlerio.reader.common.ui.SceneContext;
import com.evlerio.reader.common.ui.SimpleHeader;
import com.evlerio.reader.ui.general.DkWebListView;
import com.evlerio.reader.ui.general.ListPager;
import com.evlerio.reader.ui.personal.charge.ChargeDataModel;
import com.evlerio.reader.ui.personal.common.Render;
import com.evlerio.reader.ui.personal.common.RenderListAdapter;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

public class BookCoinDetailScene extends Scene<SimpleHeader> {
    private final DkWebListView mListView;
    private final RenderListAdapter mAdapter;
    /**
     * Set only by onActive and cleared in both loadData callbacks, so it is true from the refresh
     * request until a response or failure arrives.
     */
    private boolean isLoading;

    private ChargeDataModel mBookCoinModel;

    public BookCoinDetailScene(ManagedContextBase context, SceneContext sceneContext, ChargeDataModel model) {
        super(context, sceneContext);
        mBookCoinModel = model;

        mListView = new DkWebListView(getContext());
        mListView.setBackgroundColor(Color.WHITE);

        mAdapter = new RenderListAdapter(getContext()) {
            @Override
            protected void onRefresh() {
                mListView.refresh(true);
            }

            @Override
            protected void onLoadMoreItems(int nItemCount) {
                // Every load-more request fetches the whole detail again (the first argument is
                // false) and replaces all renders, rather than appending a page.
                loadData();
            }
        };

        mListView.setAdapter(mAdapter);
        final ListPager listPager = new ListPager(getContext());
        listPager.setListView(mListView);

        final RelativeLayout layout = new RelativeLayout(getContext());
        final RelativeLayout.LayoutParams params =
                                        new RelativeLayout.LayoutParams(-1, -1);
        // Both sizes are MATCH_PARENT, and the negative top margin pulls the pager up by one
        // pixel.
        params.topMargin = -1;
        layout.addView(listPager, params);

        setContentView(layout);
    }

    @Override
    protected void onActive(boolean initiated) {
        super.onActive(initiated);
        // Reload on the first activation or whenever the list is still empty. Skip it if a request
        // started earlier has not answered yet.
        if ((initiated || mAdapter.getItemCount() == 0) && !isLoading) {
            mListView.refresh();
            isLoading = true;
        }
    }

    private void loadData() {
        mBookCoinModel.getBookCoinDetail(false, new ChargeDataModel.Callback<BookCoinDetail>() {
            @Override
            public void onResponse(BookCoinDetail data) {
                // Cleared before display so that a later activation with an empty list can retry.
                isLoading = false;
                display(data);
            }

            @Override
            public void onFail(int errCode, String msg) {
                isLoading = false;
                mAdapter.notifyLoadingError();
            }
        });
    }

    private void display(BookCoinDetail data) {
        final LinkedList<Render> entries = new LinkedList<>();
        int totalCoin = data.mBalance;
        int totalReward = 0;
        // A zero balance gets no row of its own, but it still appears as 0 in the summary row. The
        // balance row passes -1, so it shows as permanently valid.
        if (totalCoin != 0) {
            entries.add(new BookCoinAwardRender(data.mBalance, -1, false));
        }
        //排序
        Collections.sort(data.mAwards, new Comparator<BookCoinDetail.Award>() {
            @Override
            public int compare(BookCoinDetail.Award lhs, BookCoinDetail.Award rhs) {
                // Ascending countdown, so permanent grants (-1) come first. Example: countdowns 7,
                // -1 and 3 end up in the order -1, 3, 7.
                return lhs.mCountDown - rhs.mCountDown;
            }
        });
        for (BookCoinDetail.Award award : data.mAwards) {
            // Example: balance 50 with grants of 5, 20 and 10 coins gives totalReward 35. The rows
            // are the summary (50, 35), the balance, then the three grants in countdown order.
            totalReward += award.mCoin;
            entries.add(new BookCoinAwardRender(award.mCoin, award.mCountDown, true));
        }

        // Added last but placed at the head, so the summary row always sits above the balance and
        // grant rows, even when both lists are empty.
        entries.addFirst(new BookCoinTotalController(totalCoin, totalReward));

        mAdapter.setRenders(entries);
    }

    @Override
    public void updateHeader(SimpleHeader header) {
        header.mTitle.setText(getString(R.string.eink_personal__balance_view__detail));
        header.mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop();
            }
        });
    }

    private class BookCoinTotalController implements Render {
        /**
         * A recycled view is accepted only if its tag equals this simple class name, which keeps
         * summary views apart from award views.
         */
        private final String VIEW_TAG = this.getClass().getSimpleName();
        private final int mTotalCoin;
        private final int mTotalReward;

        public BookCoinTotalController(int coin, int reward) {
            mTotalCoin = coin;
            mTotalReward = reward;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container) {
            return inflater.inflate(R.layout.charge__book_coin_detail__total_coin_view, container, false);
        }

        @Override
        public void render(View v) {
            TextView coinView = (TextView) v;
            String total = getString(R.string.eink_personal__book_coin_detail_view__total);
            // The format string takes the balance first and the summed reward coins second.
            coinView.setText(String.format(total, mTotalCoin, mTotalReward));
        }

        @Override
        public boolean isViewValid(View v) {
            return TextUtils.equals(VIEW_TAG, (CharSequence) v.getTag());
        }

        @Override
        public void onItemClick() {

        }
    }


    private class BookCoinAwardRender implements Render {
        private final String VIEW_TAG = this.getClass().getSimpleName();

        private final int mCoin;
        private final int mCountdown;
        /**
         * True for grants and false for the paid balance. It chooses the unit label, not the
         * expiry text.
         */
        private final boolean mReward;

        public BookCoinAwardRender(int coin, int countdown, boolean reward) {
            mCoin = coin;
            mCountdown = countdown;
            mReward = reward;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container) {
            return inflater.inflate(R.layout.charge__book_coin_detail__award_view, container, false);
        }

        @Override
        public void render(View v) {
            TextView coinView = (TextView) v.findViewById(R.id.charge__book_coin_detail__coin);
            TextView expireView = (TextView) v.findViewById(R.id.charge__book_coin_detail__expire);

            int stringId;
            if (mReward) {
                stringId = R.string.eink_personal__shared__unit_reward;
            } else {
                stringId = R.string.eink_personal__shared__unit_coin;
            }
            coinView.setText(String.format(getString(stringId), mCoin));

            // -1 marks a permanent entry. Any other value is formatted into the limit string as
            // the remaining count.
            if (mCountdown == -1) {
                expireView.setText(getString(R.string.eink_personal__book_coin_detail_view__permanent));
            } else {
                String limit = getString(R.string.eink_personal__book_coin_detail_view__limit);
                expireView.setText(String.format(limit, mCountdown));
            }
        }

        @Override
        public boolean isViewValid(View v) {
            return TextUtils.equals(VIEW_TAG, (CharSequence) v.getTag());
        }

        @Override
        public void onItemClick() {

        }
    }
}
