/*
 * Shows a paged, scrollable list of coin records grouped by month. The adapter asks for more rows
 * through loadBookCoinBill, which queries ChargeDataModel with a timestamp cursor. Each response
 * is sorted newest first, the cursor moves to the oldest record, and process turns the records
 * into month header rows and item rows that are appended to the adapter. The current month group
 * and the cursor both persist across pages, so a page that continues the previous month adds no
 * new header.
 */
package com.evlerio.reader.ui.personal.charge.bill;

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
import com.evlerio.reader.ui.personal.charge.EndlessWebQueryResult;
import com.evlerio.reader.ui.personal.charge.pojo.BookCoinRecordPojo;
import com.evlerio.reader.ui.personal.common.Render;
import com.evlerio.reader.ui.personal.common.RenderListAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BookCoinBillScene extends Scene<SimpleHeader> {

    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, so Sunday (value 1) maps to index 0.
     */
    private static final String[] WEEK = new String[]{"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
    private final ChargeDataModel mBookCoinModel;
    private final RenderListAdapter mAdapter;
    /**
     * Month of the last header emitted; it is kept between pages so that a header is added only
     * when the month changes.
     */
    private Calendar mCurrentGroup;
    /**
     * Timestamp of the oldest record received so far, sent as the cursor for the next query; it is
     * 0 on the first request.
     */
    private long mNextPageTimestamp = 0;

    public BookCoinBillScene(ManagedContextBase managedContextBase, SceneContext sceneContext, ChargeDataModel bookCoinModel) {
        super(managedContextBase, sceneContext);
        mBookCoinModel = bookCoinModel;
        final DkWebListView listView = new DkWebListView(getContext());
        listView.setBackgroundColor(Color.WHITE);
        listView.setNumColumns(1);
        // Refresh delegates to the list view, and load-more requests go through loadBookCoinBill
        // with the index the adapter reports.
        mAdapter = new RenderListAdapter(getContext()) {
            @Override
            protected void onRefresh() {
                listView.refresh(true);
            }

            @Override
            protected void onLoadMoreItems(int lastRenderIndex) {
                loadBookCoinBill(lastRenderIndex);
            }
        };
        listView.setAdapter(mAdapter);
        ListPager listPager = new ListPager(getContext());
        listPager.setListView(listView);
        RelativeLayout contentView = new RelativeLayout(getContext());
        // -1 for both dimensions is MATCH_PARENT, so the pager fills the content area.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
        params.topMargin = -1;
        contentView.addView(listPager, params);
        setContentView(contentView);
    }

    @Override
    protected void onActive(boolean inAnimation) {
        super.onActive(inAnimation);
        // Loads when the scene enters with animation or when nothing has been loaded yet, passing
        // 50 as the index argument.
        if (inAnimation || mAdapter.getItemCount() == 0) {
            loadBookCoinBill(50);
        }
    }

    @Override
    public void updateHeader(SimpleHeader header) {
        header.mTitle.setText(getString(R.string.eink_personal__balance_view__list));
        header.mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop();
            }
        });
    }

    private void loadBookCoinBill(int lastRenderIndex) {
        // On failure the adapter is told of the error; an empty page finishes loading without
        // moving the cursor.
        mBookCoinModel.getBookCoinBill(mNextPageTimestamp, lastRenderIndex, new ChargeDataModel.Callback<EndlessWebQueryResult<List<BookCoinRecordPojo>>>() {
            @Override
            public void onFail(int errorCode, String message) {
                mAdapter.notifyLoadingError();
            }

            @Override
            public void onResponse(EndlessWebQueryResult<List<BookCoinRecordPojo>> result) {
                List<BookCoinRecordPojo> value = result.mValue;
                if (value.isEmpty()) {
                    mAdapter.notifyLoadingDone(false);
                } else {
                    // Sorts newest first by subtracting the first timestamp from the second, so
                    // the last element is the oldest and becomes the next cursor.
                    Collections.sort(value, new Comparator<BookCoinRecordPojo>() {
                        @Override
                        public int compare(BookCoinRecordPojo bookCoinRecordPojo, BookCoinRecordPojo bookCoinRecordPojo2) {
                            return (int) (bookCoinRecordPojo2.mTimestamp - bookCoinRecordPojo.mTimestamp);
                        }
                    });
                    mNextPageTimestamp = value.get(value.size() - 1).mTimestamp;
                    List<Render> renders = process(value);
                    mAdapter.appendRenders(renders, result.hasMore);
                }
            }
        });
    }

    private List<Render> process(List<BookCoinRecordPojo> value) {
        // today and yesterday are computed once per batch from the current time; instance is then
        // reused for each record.
        Calendar instance = Calendar.getInstance();
        Calendar today = (Calendar) instance.clone();

        instance.add(Calendar.DATE, -1);
        Calendar yesterday = (Calendar) instance.clone();

        instance.add(Calendar.MONTH, -1);
        Calendar theMonthBeforeLast = (Calendar) instance.clone();

        List<Render> results = new ArrayList<Render>();
        for (BookCoinRecordPojo pojo : value) {
            // Timestamps are multiplied by 1000, so records carry seconds while Calendar takes
            // milliseconds.
            instance.setTimeInMillis(pojo.mTimestamp * 1000L);

            // check month
            if (mCurrentGroup == null || !isSameMonth(mCurrentGroup, instance)) {
                mCurrentGroup = (Calendar) instance.clone();
                // Calendar.MONTH is zero-based, hence the +1; month index 2 in year Y gives the
                // header "Y.3".
                String title = mCurrentGroup.get(Calendar.YEAR) + "." + (mCurrentGroup.get(Calendar.MONTH) + 1);
                results.add(new GroupTitleRender(title));
            }

            int month = instance.get(Calendar.MONTH) + 1;
            int day = instance.get(Calendar.DAY_OF_MONTH);

            String dayOfWeek;
            // Records from today or yesterday get a relative label. Anything older gets only its
            // weekday name, even when it lies more than a week back.
            if (isSameDay(instance, today)) {
                dayOfWeek = "今天";
            } else if (isSameDay(instance, yesterday)) {
                dayOfWeek = "昨天";
            } else {
                dayOfWeek = WEEK[instance.get(Calendar.DAY_OF_WEEK) - 1];
            }

            // The date text is month.day without zero padding, so month index 0 and day 5 give
            // "1.5".
            BookCoinBillRenderModel renderModel = BillRenderModelFactory.create(getContext(), pojo, month + "." + day, dayOfWeek);
            results.add(new NormalItemController(renderModel));
        }
        return results;
    }

    /**
     * Compares year as well as month, so the same month in different years starts a different
     * group.
     */
    private static boolean isSameMonth(Calendar c1, Calendar c2) {
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH);
    }

    private static boolean isSameDay(Calendar c1, Calendar c2) {
        return isSameMonth(c1, c2) && c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH);
    }


    private class GroupTitleRender implements Render {
        /**
         * The simple class name tags each inflated view, so isViewValid accepts a recycled view
         * only if this render type created it, keeping header and item layouts apart.
         */
        private final String VIEW_TAG = getClass().getSimpleName();
        private final String mTitle;

        public GroupTitleRender(String title) {
            mTitle = title;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup parent) {
            View v = inflater.inflate(R.layout.charge__book_coin_bill__group_item_view, parent, false);
            v.setTag(VIEW_TAG);
            return v;
        }

        @Override
        public void render(View view) {
            ((TextView) view.findViewById(R.id.charge__book_coin_bill__group_title)).setText(mTitle);
        }

        @Override
        public boolean isViewValid(View view) {
            return TextUtils.equals(VIEW_TAG, (CharSequence) view.getTag());
        }

        @Override
        public void onItemClick() { /* don't care */ }
    }

    private class NormalItemController implements Render {
        private final String VIEW_TAG = getClass().getSimpleName();
        private final BookCoinBillRenderModel mCoinModel;

        public NormalItemController(BookCoinBillRenderModel coinModel) {
            mCoinModel = coinModel;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup parent) {
            View v = inflater.inflate(R.layout.charge__book_coin_bill__item_view, parent, false);
            v.setTag(VIEW_TAG);
            return v;
        }

        /**
         * Fills each text field of the item layout from the model; the amount and balance lines
         * are formatted again on every bind.
         */
        @Override
        public void render(View view) {
            ((TextView) view.findViewById(R.id.charge__book_coin_bill__calendar)).setText(mCoinModel.date());
            ((TextView) view.findViewById(R.id.charge__book_coin_bill__msg)).setText(mCoinModel.title());
            ((TextView) view.findViewById(R.id.charge__book_coin_bill__coin)).setText(mCoinModel.coinMessage());
            ((TextView) view.findViewById(R.id.charge__book_coin_bill__day_of_week)).setText(mCoinModel.dayOfWeek());
            ((TextView) view.findViewById(R.id.charge__book_coin_bill__extra_msg)).setText(mCoinModel.extraMessage());
            ((TextView) view.findViewById(R.id.charge__book_coin_bill__balance)).setText(mCoinModel.coinBalance());
        }

        @Override
        public boolean isViewValid(View view) {
            return TextUtils.equals(VIEW_TAG, (CharSequence) view.getTag());
        }

        @Override
        public void onItemClick() { /* don't care */ }
    }
}
