/*
 * Shows a carousel of ad items with ConvenientBanner. Each bind supplies a page creator that uses
 * the book layout for BookBannerItem and the card layout for every other item. Looping and page
 * indicators are turned on only when there is more than one page. Auto-turning starts when the
 * holder becomes visible and stops when it goes invisible or detaches. Exposure is tracked for the
 * current page on visibility and for each newly selected page.
 */
package com.evlerio.reader.ui.store.adapter.banner;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.holder.Holder;
import com.bigkoo.convenientbanner.listener.OnPageChangeListener;
import com.evlerio.reader.ui.store.adapter.BaseImageViewHolder;
import com.evlerio.reader.ui.store.data.AdItem;
import com.evlerio.reader.ui.store.data.BannerItem;
import com.evlerio.reader.ui.store.data.BookBannerItem;
import com.evlerio.reader.ui.store.utils.TrackUtils;
import com.evlerio.store.R;

public class BannerViewHolder extends BaseImageViewHolder<BannerItem> {
    /**
     * View types returned by getItemViewType and matched in createHolder and getLayoutId.
     * SINGLE_TYPE falls through to the default branches there.
     */
    private final int SINGLE_TYPE = 0;
    private final int BOOK_TYPE = 1;
    ConvenientBanner mBanner;
    /**
     * True only when the bound list has more than one item. It controls auto-turning, looping and
     * the indicators.
     */
    boolean mCanTurning;

    public BannerViewHolder(@NonNull View itemView) {
        super(itemView);
        runAfterViewInflated(new Runnable() {
            @Override
            public void run() {
                mBanner = itemView.findViewById(R.id.store_feed_banner);
                mBanner.setOnPageChangeListener(new OnPageChangeListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                    }

                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                    }

                    @Override
                    public void onPageSelected(int pos) {
                        // Tracks exposure of the newly selected page, looked up by position in the
                        // currently bound item.
                        TrackUtils.trackExposure(getRealItem().getItem(pos));
                    }
                });
                mBanner.setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.ALIGN_PARENT_RIGHT);
            }
        });
    }

    @Override
    protected void onBindView(BannerItem item) {
        super.onBindView(item);
        // The pages are rebuilt on every bind, and the creator and the item list are passed
        // together.
        mBanner.setPages(new CBViewHolderCreator<AdItem>() {
            @Override
            public Holder createHolder(View itemView, int viewType) {
                switch (viewType) {
                    case BOOK_TYPE:
                        return new BookBannerViewHolder(itemView);
                    default:
                        return new CBBannerCardViewHolder(itemView);
                }

            }

            @Override
            public int getLayoutId(int viewType) {
                switch (viewType) {
                    case BOOK_TYPE:
                        return R.layout.store__feed_banner_book;
                    default:
                        return R.layout.store__feed_banner_card;
                }
            }

            @Override
            public int getItemViewType(AdItem item) {
                if (item instanceof BookBannerItem) {
                    return BOOK_TYPE;
                }
                return SINGLE_TYPE;
            }
        }, item.mItemList);
        // Example: a one-item list gives false, which means no indicators, no looping and no
        // auto-turning. Two items turn on all three.
        mCanTurning = item.mItemList.size() > 1;
        mBanner.setPageIndicator(mCanTurning ? new int[]{R.drawable.store__banner_indicator_unfocus, R.drawable.store__banner_indicator_focus}
                : null);
        mBanner.setCanLoop(mCanTurning);
    }

    @Override
    protected void onViewDetachedFromWindow() {
        super.onViewDetachedFromWindow();
        // Stops turning on detach so the timer does not keep paging a view that is off the window.
        mBanner.stopTurning();
    }

    @Override
    protected void onViewVisible() {
        if (mCanTurning && !mBanner.isTurning()) {
            // Pages turn every 5000 ms. The isTurning check keeps repeated visibility callbacks
            // from restarting the timer.
            mBanner.startTurning(5000);
        }
        // Exposure is tracked for the shown page even when the carousel cannot turn.
        TrackUtils.trackExposure(getRealItem().getItem(mBanner.getCurrentItem()));
    }

    @Override
    protected void onViewInvisible() {
        mBanner.stopTurning();
    }

    /**
     * Not static, so it can use the outer holder's context, click handler and image binding.
     */
    private class BookBannerViewHolder extends Holder<AdItem> {
        TextView desc1;
        TextView desc2;
        TextView desc3;
        TextView title;
        TextView author;
        ImageView cover;
        View rootView;
        BookBannerItem mBookBannerItem;

        public BookBannerViewHolder(View itemView) {
            super(itemView);
            rootView = itemView.findViewById(R.id.store_feed_banner_book);
            desc1 = itemView.findViewById(R.id.store_feed_banner_book_desc1);
            desc2 = itemView.findViewById(R.id.store_feed_banner_book_desc2);
            desc3 = itemView.findViewById(R.id.store_feed_banner_book_desc3);
            title = itemView.findViewById(R.id.store_feed_banner_book_title);
            author = itemView.findViewById(R.id.store_feed_banner_book_author);
            cover = itemView.findViewById(R.id.store_feed_banner_book_cover);
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the item that updateUI stored last, so a click shows the book
                    // currently on this page.
                    onFictionClick(mBookBannerItem.mBookItem);
                }
            });
        }

        @Override
        protected void initView(View itemView) {
        }

        @Override
        public void updateUI(AdItem item) {
            // The cast relies on getItemViewType sending only BookBannerItem to BOOK_TYPE pages,
            // and those are the only pages built with this holder.
            BookBannerItem bookItem = (BookBannerItem) item;
            mBookBannerItem = bookItem;
            rootView.setBackgroundResource(bookItem.bgResId);
            // One color is applied to desc2, desc3 and author. desc1 and the title keep their
            // layout colors.
            int color = mContext.getResources().getColor(bookItem.colorId);
            desc2.setTextColor(color);
            desc3.setTextColor(color);
            author.setTextColor(color);
            desc1.setText(bookItem.desc1);
            desc2.setText(bookItem.desc2);
            desc3.setText(bookItem.desc3);
            title.setText(bookItem.title);
            author.setText(bookItem.author);
            bindImageView(bookItem.coverUrl, cover);
        }
    }

    /**
     * Adapts BannerCardViewHolder to the banner library's Holder, so card pages share its image
     * loading and click behavior.
     */
    private static class CBBannerCardViewHolder extends Holder<AdItem> {
        BannerCardViewHolder bannerCardViewHolder;

        public CBBannerCardViewHolder(View itemView) {
            super(itemView);
            bannerCardViewHolder = new BannerCardViewHolder(itemView);
        }

        @Override
        protected void initView(View itemView) {
        }

        @Override
        public void updateUI(AdItem data) {
            bannerCardViewHolder.bindView(data);
        }
    }
}
