/*
 * Shows the discovery feed as a pull-to-refresh list. Pull-down and pull-up gestures go to the
 * presenter, which answers through one of two listeners: the refresh listener replaces the adapter
 * data and toggles the empty view, and the load-more listener appends within a size cap. A shared
 * flag decides whether the page refreshes itself when it becomes active and which clear flag the
 * next refresh passes.
 */
package com.evlerio.reader.ui.discovery;

import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.domain.statistics.dailystats.StatManager;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.readercore.R;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;

import java.util.ArrayList;
import java.util.List;

public class DiscoveryController extends Controller {
    private static final String TAG = "DiscoveryController";

    private TwinklingRefreshLayout mRefreshLayout;
    private RecyclerView mListView;
    private DiscoveryAdapter mAdapter;
    private View mEmptyView;
    private DiscoveryPresenter mPresenter;
    /**
     * True at start and after any refresh that ends empty; cleared as a refresh begins. While it
     * is true, onActive starts a refresh, and that refresh passes false as the clear flag.
     */
    private boolean mAutoRefresh = true;
    /**
     * Wall-clock start of the current activation, used for the page-duration event on
     * deactivation.
     */
    private long mBeginActive;

    private DiscoveryPresenter.OnLoadDataListener mRefreshListener = new DiscoveryPresenter.OnLoadDataListener() {
        @Override
        public void onLoadData(DiscoveryPresenter.LoadType loadType, List<DiscoveryItem> dataList) {
            // A refresh replaces the whole list; the empty state is updated in onLoadFinish.
            mAdapter.setDataList(dataList);
        }

        @Override
        public void onLoadError(int errCode, String errMsg) {
            // Errors still close the refresh header and update the empty view before reporting;
            // network errors get a toast, and others only a log line.
            onLoadFinish();
            if (errCode == DiscoveryConstant.ERROR_NET) {
                DkToast.makeText(getContext(), errMsg, Toast.LENGTH_SHORT).show();
            } else {
                Debugger.get().printLine(LogLevel.ERROR, TAG, "refresh data errCode=" + errCode);
            }
        }

        @Override
        public void onLoadFinish() {
            mRefreshLayout.finishRefreshing();
            // An empty result shows the empty view, re-arms auto refresh for the next activation
            // and turns load-more off; a non-empty result does the reverse.
            if (mAdapter.isDataEmpty()) {
                mEmptyView.setVisibility(View.VISIBLE);
                mAutoRefresh = true;
                mRefreshLayout.setEnableLoadmore(false);
            } else {
                mAutoRefresh = false;
                if (mEmptyView.getVisibility() == View.VISIBLE) {
                    mEmptyView.setVisibility(View.GONE);
                }
                mRefreshLayout.setEnableLoadmore(true);
            }
        }
    };
    private DiscoveryPresenter.OnLoadDataListener mLoadMoreListener = new DiscoveryPresenter.OnLoadDataListener() {
        @Override
        public void onLoadData(DiscoveryPresenter.LoadType loadType, List<DiscoveryItem> dataList) {
            mAdapter.appendDataListWithinLimit(dataList);
        }

        @Override
        public void onLoadError(int errCode, String errMsg) {
            onLoadFinish();
            // 网络错误则提示customToast
            if (errCode == DiscoveryConstant.ERROR_NET) {
                DkToast.makeText(getContext(), errMsg, Toast.LENGTH_SHORT).show();
            } else {
                Debugger.get().printLine(LogLevel.ERROR, TAG, "load more errCode=" + errCode);
            }
        }

        @Override
        public void onLoadFinish() {
            // Only the footer is closed; load-more never changes the empty view or the
            // auto-refresh flag.
            mRefreshLayout.finishLoadmore();
        }
    };

    /**
     * Builds the views in order: title, padding, list, empty view, then the refresh layout, which
     * must be the list's direct parent.
     */
    public DiscoveryController(ManagedContext context) {
        super(context, R.layout.discovery__content_view);
        TextView titleView = (TextView) findViewById(R.id.discovery__content_view__title);
        // Filling and stroking with width 1 draws the title glyphs slightly thicker.
        titleView.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        titleView.getPaint().setStrokeWidth(1);
        final int titleTopInset = context.queryFeature(ReaderFeature.class).getTheme().getHeaderPaddingTop();

        // 填充刘海屏宽度
        int paddingTop;
        // Notched devices get an extra 10 dp, converted to pixels, on top of the theme's header
        // inset.
        if (ReaderEnv.get().isNotchDevice()) {
            paddingTop = titleTopInset + UiUtils.dip2px(context, 10);
        } else {
            paddingTop = titleTopInset;
        }
        getContentView().setPadding(0, paddingTop, 0, 0);

        mListView = (RecyclerView) findViewById(R.id.discovery__content_view__list_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        mListView.setLayoutManager(layoutManager);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(context, layoutManager.getOrientation());
        itemDecoration.setDrawable(getDrawable(R.drawable.discovery__list_item__divider));
        mListView.addItemDecoration(itemDecoration);
        mAdapter = new DiscoveryAdapter(context, mListView);
        mListView.setAdapter(mAdapter);

        mEmptyView = findViewById(R.id.discovery__content_view__empty_view);
        mEmptyView.findViewById(R.id.discovery__content_view__empty_refresh).setOnClickListener(new View.OnClickListener() {
                                                                                                     @Override
                                                                                                     public void onClick(View v) {
                // The empty view's button takes the same path as a pull-down, so it reaches
                // onRefresh with the current auto-refresh flag.
                mRefreshLayout.startRefresh();
                                                                                                     }
                                                                                                 }
        );

        // The cast requires the layout to nest the list directly in a TwinklingRefreshLayout;
        // otherwise construction throws ClassCastException.
        mRefreshLayout = (TwinklingRefreshLayout) mListView.getParent();
        mRefreshLayout.setHeaderView(new DiscoveryHeader(context));
        mRefreshLayout.setBottomView(new DiscoveryFooter(context));
        // Reaching the bottom of the list triggers onLoadMore without a pull.
        mRefreshLayout.setAutoLoadMore(true);
        mRefreshLayout.setMaxHeadHeight(68);
        mRefreshLayout.setHeaderHeight(58);
        mRefreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                // clearCache is false while auto refresh is armed (first activation, or after an
                // empty result) and true otherwise; clearing the flag first stops onActive from
                // starting a second refresh.
                boolean clearCache = !mAutoRefresh;
                mAutoRefresh = false;
                DiscoveryController.this.refreshData(clearCache);
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                DiscoveryController.this.loadMoreData();
            }

            @Override
            public void onPullingUp(TwinklingRefreshLayout refreshLayout, float fraction) {
            }
        });
        mPresenter = new DiscoveryPresenter();
    }

    @Override
    protected void onActive(boolean reopen) {
        super.onActive(reopen);
        if (mAutoRefresh) {
            mRefreshLayout.startRefresh();
        }
        mBeginActive = System.currentTimeMillis();
    }

    @Override
    protected void onDeactive() {
        super.onDeactive();
        StatManager.get().onPageDuration(DiscoveryConstant.LOG_EVENT_PAGE_DURATION, mBeginActive);
    }

    private void refreshData(boolean isClear) {
        mPresenter.loadData(mRefreshListener, isClear);
    }

    private void loadMoreData() {
        mPresenter.loadMore(mLoadMoreListener);
    }

    /**
     * Scrolls the list to the top and starts a refresh, which passes true as the clear flag once
     * data has loaded.
     */
    public void backToTopSmoothly() {
        mListView.smoothScrollToPosition(0);
        mRefreshLayout.startRefresh();
    }

    /**
     * Holds the feed items; each item's view type picks its holder kind, and the list changes only
     * through setDataList and appendDataListWithinLimit.
     */
    private static class DiscoveryAdapter extends RecyclerView.Adapter<ViewHolder.ViewHolderBase> {
        private LayoutInflater mInflater;
        private ManagedContext mContext;
        private List<DiscoveryItem> mDataList = new ArrayList<>();
        private RecyclerView mListView;

        private DiscoveryAdapter(ManagedContext context, RecyclerView listView) {
            mInflater = LayoutInflater.from(context);
            mContext = context;
            mListView = listView;
        }

        private void setDataList(List<DiscoveryItem> dataList) {
            // Copies the items into the adapter's own list, so later changes to the caller's list
            // do not affect it.
            mDataList.clear();
            mDataList.addAll(dataList);
            notifyDataSetChanged();
        }

        private boolean isDataEmpty() {
            return mDataList.isEmpty();
        }

        private void appendDataListWithinLimit(List<DiscoveryItem> dataList) {
            int size = mDataList.size();
            int newSize = size + dataList.size();
            // Example: 90 items held plus 20 incoming gives an offset of 10, so the 10 oldest are
            // removed and 100 remain; with 50 held the offset is negative, and only an insert of
            // 20 items at 50 is notified.
            int offset = newSize - DiscoveryConstant.MAX_CACHE_SIZE;
            if (offset > 0) {
                int removeCount = offset;
                while (removeCount-- > 0) {
                    mDataList.remove(0);
                }
            }
            mDataList.addAll(dataList);
            if (offset > 0) {
                notifyDataSetChanged();
                // Moving the first fully visible position back by the removed count keeps the same
                // items at the top of the screen; position 60 becomes 50.
                LinearLayoutManager layoutManager = (LinearLayoutManager) mListView.getLayoutManager();
                int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
                layoutManager.scrollToPositionWithOffset(firstVisibleItem - offset, 0);
            } else {
                notifyItemRangeInserted(size, dataList.size());
            }
        }

        @Override
        public int getItemViewType(int position) {
            return mDataList.get(position).getViewType();
        }

        @NonNull
        @Override
        public ViewHolder.ViewHolderBase onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return ViewHolder.create(viewType, mContext, mInflater, parent);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder.ViewHolderBase holder, int position) {
            holder.setItem(mDataList.get(position));
        }

        @Override
        public int getItemCount() {
            return mDataList.size();
        }
    }
}
