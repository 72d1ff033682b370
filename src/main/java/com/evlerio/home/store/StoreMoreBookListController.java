/*
 * Shows a titled, paged list of store books from a fetcher built once by the supplied factory,
 * fetching 20 at a time. reloadData asks the fetcher for items after those already loaded, appends
 * the results and hands the list to the adapter. The adapter requests further pages through
 * loadMore, which loops back to reloadData. A custom ListPager derives its page count from the
 * loaded total. Tapping a book pushes its detail controller, and while the scene is active a
 * broadcast triggers another load.
 */
package com.evlerio.home.store;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlerio.common.EInkUtils;
import com.evlerio.common.ViewUtils;
import com.evlerio.common.ui.LoadingDialog;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.ui.HatGridView;
import com.evlerio.home.DkHomeFeature;
import com.evlerio.home.R;
import com.evlerio.home.SceneController;
import com.evlerio.home.bookshelf.ShelfFeature;
import com.evlerio.home.domain.store.StoreBookBaseInfo;
import com.evlerio.home.domain.store.StoreListFetcher;
import com.evlerio.home.store.adapter.StoreBookAdapter;
import com.evlerio.reader.ui.general.DkWebListView;
import com.evlerio.reader.ui.general.ListPager;

import java.util.LinkedList;
import java.util.List;

public class StoreMoreBookListController extends SceneController implements StoreBookAdapter.DataLoadListener {
    /**
     * Number of books asked for in each request.
     */
    static final int REQUEST_SUGGESTED_COUNT = 20;
    private DkWebListView mListView = null;
    protected List<StoreBookBaseInfo> mBookItems = new LinkedList<>();
    protected StoreBookAdapter mListAdapter = null;
    private int mTotalNum = 0;
    /**
     * Blocks a second load while one is in flight; it is cleared on success, on failure or when
     * the loading dialog is cancelled.
     */
    private volatile boolean mFetchingFlag = false;
    /**
     * Each request captures the next value, and its callbacks are ignored if the value has since
     * changed. For example, if request 1 is cancelled and request 2 starts, a late answer to
     * request 1 sees 1 != 2 and is dropped.
     */
    private int mRequestSeq = 0;
    private final StoreListFetcher mFetcher;
    private BroadcastReceiver refreshCategoryBroadcastReceiver;

    private ShelfFeature mShelfFeature;

    public StoreMoreBookListController(ManagedContextBase context, String title, final StoreListFetcher.FetcherFactory createFetcher) {
        super(context);
        setContentView(R.layout.store__more_list__view);

        View backView = findViewById(R.id.general__page_back);
        mShelfFeature = context.queryFeature(ShelfFeature.class);

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestDetach();
            }
        });

        TextView titleView = (TextView) findViewById(R.id.general__page_title);
        titleView.setText(title);

        mFetcher = createFetcher.createFetcher();
        final ListPager listPager = new ListPager(getContext()) {
            @Override
            public int getPageCount() {
                // Overrides the base count only when items are known and the adapter exists. For
                // example, 45 items at 10 per page gives ceil(4.5) = 5 pages. A non-positive page
                // size keeps the base count.
                int pageCount = super.getPageCount();
                if (mTotalNum != 0 && mListAdapter != null) {
                    if (getPageItemCount() <= 0) {
                        return pageCount;
                    } else {
                        pageCount = (int) Math.ceil(mTotalNum * 1.0f / getPageItemCount());

                    }
                }
                return pageCount;
            }

            @Override
            public void refreshUi() {
                super.refreshUi();
                mPageNumView.setText("" + getCurrentPageNum());

                // Hides the seeker when every loaded item fits on one page.
                if (mTotalNum <= getPageItemCount())
                    mPageSeeker.setVisibility(View.GONE);
            }
        };


        // Reuses the pager's jump-to-head and jump-to-end buttons as single-page up and down
        // steps.
        TextView stepItem = (TextView) listPager.findViewById(R.id.general__list_view__goto_head);
        stepItem.setText(R.string.reading__shared__page_up);
        stepItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listPager.pageUp();
            }
        });

        stepItem = (TextView) listPager.findViewById(R.id.general__list_view__goto_end);
        stepItem.setText(R.string.reading__shared__page_down);
        stepItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listPager.pageDown();
            }
        });


        mListView = new DkWebListView(getContext());
        mListView.setVerticalScrollBarEnabled(false);
        mListView.setBackgroundColor(getContext().getResources().getColor(R.color.home_general__grey__c1));
        mListView.setPullDownRefreshEnabled(true);

        mListAdapter = new StoreBookAdapter(getContext(), this);
        mListView.setAdapter(mListAdapter);

        listPager.setListView(mListView);
        LinearLayout parent = (LinearLayout) findViewById(R.id.store_more_content_view);
        parent.setOrientation(LinearLayout.VERTICAL);
        parent.setGravity(Gravity.CENTER);
        parent.addView(listPager);

        mListView.setOnItemClickListener(new HatGridView.OnItemClickListener() {
            @Override
            public void onItemClick(HatGridView gridView, View view, int position) {
                // Ignores positions past the loaded items, and opens the detail page only when
                // ShelfFeature is present.
                if (mBookItems != null && mBookItems.size() > position) {
                    final StoreBookBaseInfo item = mBookItems.get(position);
                    if (mShelfFeature != null) {
                        StoreDetailController controller = new StoreDetailController(getContext(), item.mBookId);
                        getContext().queryFeature(DkHomeFeature.class).pushController(controller);
                    }
                }

            }
        });

        if (EInkUtils.supportNavigationBar()) {
            ViewUtils.initNavigationBar(getContentView());
        }

        // The first page is requested as soon as the scene is built.
        reloadData();
    }

    protected void reloadData() {
        // Returns silently while a request is pending, so repeated loadMore calls do not stack up
        // requests.
        if (mFetchingFlag) {
            return;
        }

        final LoadingDialog dialog = new LoadingDialog(getContext());
        dialog.setCancelOnTouchOutside(false);
        // Cancelling the dialog stops the wait: the flag is cleared so later loads can run, and
        // the adapter is told loading failed.
        dialog.open(cancelDialog -> {
            mFetchingFlag = false;
            mListAdapter.notifyLoadingError();
            dialog.dismiss();
        });
        mFetchingFlag = true;
        final int requestSeq = ++mRequestSeq;

        // request the next page, starting after the items already loaded
        int offset = Math.max(mBookItems.size(), 0);
        mFetcher.queryBookList(offset, REQUEST_SUGGESTED_COUNT, new StoreListFetcher.fetchResult() {
            @Override
            public void onSuccess(List map, int total, boolean hasEnd) {
                if (requestSeq != mRequestSeq) {
                    return;
                }
                mFetchingFlag = false;
                mBookItems.addAll(map);
                // mTotalNum is set to the number of items loaded, not to the total passed in, and
                // the pager's page count follows it.
                setTotalNum(mBookItems.size());
                mListAdapter.setDataList(mBookItems);
                mListAdapter.notifyLoadingDone(hasEnd);
                dialog.dismiss();
            }

            @Override
            public void onFail(String error) {
                if (requestSeq != mRequestSeq) {
                    return;
                }
                mFetchingFlag = false;
                mListAdapter.notifyLoadingError();
                dialog.dismiss();
            }
        });
    }

    protected void setTotalNum(int total) {
        mTotalNum = total;
    }

    @Override
    public void loadMore(int offset) {
        reloadData();
    }

    @Override
    public boolean navigate(String destination, Object param, boolean animated, Runnable done) {
        return false;
    }

    @Override
    public boolean navigateSmoothly(String destination) {
        return false;
    }

    @Override
    public boolean navigateSmoothly(String destination, Runnable done) {
        return false;
    }

    @Override
    protected void onActive(boolean result) {
        super.onActive(result);

        // A new receiver is registered on each activation and removed in onDeactive, which keeps
        // registration paired with the active state.
        regRefreshCategoryBookListBroadCast();
    }

    private void regRefreshCategoryBookListBroadCast() {
        refreshCategoryBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reloadData();
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dangdang.reader.broadcast.refresh.categorybooklist");
        getContext().registerReceiver(refreshCategoryBroadcastReceiver, filter);
    }

    @Override
    protected void onDeactive() {
        super.onDeactive();

        // The null check covers deactivation without a prior activation.
        if (refreshCategoryBroadcastReceiver != null) {
            getContext().unregisterReceiver(refreshCategoryBroadcastReceiver);//要调用否则会泄露
        }

    }
}
