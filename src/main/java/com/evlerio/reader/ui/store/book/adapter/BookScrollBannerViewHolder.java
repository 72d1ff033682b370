/*
 * Shows a horizontally scrolling strip of banner cards inside one feed row. After inflation, the
 * holder sets up an inner RecyclerView with a horizontal layout manager and a spacing decoration.
 * It also sets up an adapter that reads each AdItem from mData.mItemList. Meanwhile a pooled
 * background task inflates a few item holders into mPreloadedViewHolders, and onCreateViewHolder
 * drains that list before it inflates any new holder. Binding is deferred: a pooled task posts to
 * the main thread, and that main-thread step stores the item through the base class and then
 * refreshes the inner adapter.
 */
package com.evlerio.reader.ui.store.book.adapter;

import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.PooledThread;
import com.evlerio.reader.ui.store.adapter.BaseViewHolder;
import com.evlerio.reader.ui.store.book.data.RecommendScrollBannerItem;
import com.evlerio.reader.ui.store.data.AdItem;
import com.evlerio.store.R;

import java.util.LinkedList;

public class BookScrollBannerViewHolder extends BaseViewHolder<RecommendScrollBannerItem> {

    RecyclerView mBanner;
    /**
     * Filled on a pooled thread and drained by the adapter. Every access therefore synchronizes on
     * this list.
     */
    private final LinkedList<BannerMultTitleViewHolder>mPreloadedViewHolders = new LinkedList<>();

    public BookScrollBannerViewHolder(@NonNull View itemView) {
        super(itemView);
        runAfterViewInflated(new Runnable() {
            @Override
            public void run() {
                mBanner = itemView.findViewById(R.id.store_feed_book_scroll_banner);
                // Inflate a few item holders in the background so the adapter can reuse them
                PooledThread.runInQueue(new Runnable() {
                    @Override
                    public void run() {
                        // Three holders are prepared ahead of time. Once they are used up,
                        // onCreateViewHolder falls back to inflating on the calling thread.
                        for(int i = 0; i < 3; ++i) {
                            // Inflating against mBanner with attachToRoot false gives the view
                            // RecyclerView layout params without adding it to the banner.
                            BannerMultTitleViewHolder holder = new BannerMultTitleViewHolder(LayoutInflater.from(mContext).inflate(
                                    R.layout.store__feed_book_scroll_banner_item, mBanner, false));
                            synchronized (mPreloadedViewHolders) {
                                mPreloadedViewHolders.add(holder);
                            }
                        }
                    }
                }, this.getClass().getName());
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
                linearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
                linearLayoutManager.setInitialPrefetchItemCount(2);
                mBanner.setLayoutManager(linearLayoutManager);
                mBanner.addItemDecoration(new RecyclerView.ItemDecoration() {
                    @Override
                    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams)view.getLayoutParams();
                        // Every item except the last gets a right gap equal to the banner's right
                        // padding. For example, with 4 items, positions 0 to 2 get the gap and
                        // position 3 gets 0.
                        if(layoutParams.getViewLayoutPosition() < state.getItemCount() - 1) {
                            outRect.right = parent.getPaddingRight();
                        } else {
                            outRect.right = 0;
                        }
                    }
                });
                mBanner.setAdapter(new RecyclerView.Adapter() {
                    @NonNull
                    @Override
                    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
                        synchronized (mPreloadedViewHolders) {
                            // pollFirst removes the holder it returns, so each preloaded holder is
                            // handed out at most once.
                            if (mPreloadedViewHolders.size() > 0) return mPreloadedViewHolders.pollFirst();
                        }
                        return new BannerMultTitleViewHolder(LayoutInflater.from(mContext).inflate(
                                R.layout.store__feed_book_scroll_banner_item, viewGroup, false));
                    }

                    @Override
                    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
                        // The position indexes straight into mItemList, so it relies on
                        // getItemCount having reported this list's size.
                        AdItem adItem = mData.mItemList.get(i);
                        ((BannerMultTitleViewHolder)viewHolder).bindView(adItem, adItem.bannerUrl, adItem.title, adItem.desc);
                    }

                    @Override
                    public int getItemCount() {
                        // Before the first bind, mData is null. Reporting 0 keeps the adapter from
                        // binding any items until data is present.
                        if (mData == null) return 0;
                        return mData.mItemList.size();
                    }
                });
            }
        });
    }

    @Override
    public void onBindView(RecommendScrollBannerItem feedItem) {
        PooledThread.runInQueue(new Runnable() {
            @Override
            public void run() {
                MainThread.run(new Runnable() {
                    @Override
                    public void run() {
                        // The qualified super call stores the item through the base holder.
                        // notifyDataSetChanged then makes the inner adapter re-read mItemList.
                        BookScrollBannerViewHolder.super.onBindView(feedItem);
                        mBanner.getAdapter().notifyDataSetChanged();
                    }
                });
            }
        }, this.getClass().getName());
    }
}
