/*
 * Shows a ScrollBannerItem as a horizontally scrolling row of single banners and reports which of
 * them were seen. The outer holder builds an inner RecyclerView, its adapter and a visibility
 * observer once the layout is inflated. Binding hands the item's banner list to the inner adapter.
 * Exposure is tracked in two places: the first banners when the row becomes visible, and each
 * range the observer reports while scrolling.
 */
package com.evlerio.reader.ui.store.fiction.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evlerio.reader.ui.general.recyclerview.ItemExposureListener;
import com.evlerio.reader.ui.general.recyclerview.ItemVisibilityObserver;
import com.evlerio.reader.ui.store.adapter.BaseAdapterDelegate;
import com.evlerio.reader.ui.store.adapter.BaseListAdapter;
import com.evlerio.reader.ui.store.adapter.BaseViewHolder;
import com.evlerio.reader.ui.store.adapter.banner.SingleBannerViewHolder;
import com.evlerio.reader.ui.store.data.FeedItem;
import com.evlerio.reader.ui.store.data.ScrollBannerItem;
import com.evlerio.reader.ui.store.data.SingleBannerItem;
import com.evlerio.reader.ui.store.utils.TrackUtils;
import com.evlerio.store.R;

import java.util.List;

public class ScrollBannerAdapterDelegate extends BaseAdapterDelegate {
    @Override
    protected boolean isForFeedItem(FeedItem feedItem) {
        return feedItem instanceof ScrollBannerItem;
    }

    @NonNull
    @Override
    protected BaseViewHolder createViewHolder(@NonNull ViewGroup parent) {
        return new ScrollBannerViewHolder(new BaseViewHolder.AsyncContentContainer(parent,
                R.layout.store__feed_scroll_banner));
    }

    /**
     * Inner adapter for the horizontal list; every child is a SingleBannerViewHolder over the
     * banner item layout.
     */
    static class ScrollBannerAdapter extends BaseListAdapter<SingleBannerItem> {
        @NonNull
        @Override
        public SingleBannerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new SingleBannerViewHolder(new BaseViewHolder.AsyncContentContainer(parent,
                    R.layout.store__feed_scroll_banner_item));
        }
    }

    static class ScrollBannerViewHolder extends BaseViewHolder<ScrollBannerItem> {
        private RecyclerView mRecyclerView;
        private ScrollBannerAdapter mAdapter;
        private ItemVisibilityObserver mItemVisibilityObserver;

        public ScrollBannerViewHolder(@NonNull View itemView) {
            super(itemView);
            // Setup waits for inflation because the RecyclerView is looked up inside the inflated
            // layout.
            runAfterViewInflated(new Runnable() {
                @Override
                public void run() {
                    mRecyclerView = itemView.findViewById(R.id.store_feed_scroll_banner);
                    mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
                    mRecyclerView.setNestedScrollingEnabled(true);
                    mAdapter = new ScrollBannerAdapter();
                    mRecyclerView.setAdapter(mAdapter);

                    // The observer watches the inner list and reports ranges of positions that
                    // come into view.
                    mItemVisibilityObserver = new ItemVisibilityObserver(mRecyclerView);
                    mItemVisibilityObserver.setItemExposureListener(new ItemExposureListener() {
                        @Override
                        public void onExposure(int start, int end) {
                            // The end index is inclusive, hence end + 1 for subList: a report of
                            // 1..3 tracks items 1, 2 and 3.
                            TrackUtils.trackExposure(getRealItem().mItemList.subList(start, end + 1));
                        }
                    });
                }
            });
        }

        @Override
        public void onBindView(ScrollBannerItem item) {
            super.onBindView(item);
            // This relies on the inflation callback having already created mAdapter before the
            // first bind.
            mAdapter.updateDatas(item.mItemList);
        }

        @Override
        protected void onViewVisible() {
            List<SingleBannerItem> subList = getRealItem().mItemList;
            // Tracks at most the first two banners. With one banner this is subList(0, 1), and
            // with an empty list subList(0, 0) tracks nothing.
            TrackUtils.trackExposure(subList.subList(0, Math.min(2, subList.size())));
        }

        @Override
        protected void onViewInvisible() {

        }
    }
}
