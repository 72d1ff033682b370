/*
 * Binds one row of a ranking list that shows two books side by side. Once the layout is inflated,
 * the outer holder finds the two slot views and wraps each in a RankingItemViewHolder. The row
 * index stored by setRankNum is passed down with the slot position (0 or 1), so each child works
 * out its own displayed rank. setRankNum must be called before binding, because onBindView passes
 * the stored value on when it binds each slot.
 */
package com.evlerio.reader.ui.store.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.fiction.data.FictionItem;
import com.evlerio.reader.ui.store.fiction.data.Horizontal2FictionItem;
import com.evlerio.store.R;

public class Horizontal2RankingViewHolder extends BaseImageViewHolder<Horizontal2FictionItem> {
    private View mItemView1;
    private View mItemView2;
    private RankingItemViewHolder mViewHolder1;
    private RankingItemViewHolder mViewHolder2;
    /**
     * Zero-based row index within the ranking. It stays 0 until setRankNum is called.
     */
    private int mRankNum;

    public Horizontal2RankingViewHolder(@NonNull View itemView) {
        super(itemView);
        // These lookups run only after the layout is inflated, so the slot fields stay null until
        // then.
        runAfterViewInflated(new Runnable() {
            @Override
            public void run() {
                mItemView1 = itemView.findViewById(R.id.store__feed_item1);
                mItemView2 = itemView.findViewById(R.id.store__feed_item2);
                mViewHolder1 = new RankingItemViewHolder(mItemView1);
                mViewHolder2 = new RankingItemViewHolder(mItemView2);
            }
        });
    }

    public void setRankNum(int num) {
        mRankNum = num;
    }

    @Override
    public void onBindView(Horizontal2FictionItem data) {
        super.onBindView(data);
        bindItem(mItemView1, mViewHolder1, data.getItem(0), 0);
        bindItem(mItemView2, mViewHolder2, data.getItem(1), 1);
    }

    /**
     * A missing book makes its slot INVISIBLE rather than GONE, so the slot keeps its space and
     * the other book stays in place.
     */
    protected void bindItem(View itemView, RankingItemViewHolder viewHolder, FictionItem fictionItem, int innerNum) {
        if (fictionItem == null) {
            itemView.setVisibility(View.INVISIBLE);
        } else {
            itemView.setVisibility(View.VISIBLE);
            // The rank must be set before bindView, because the child reads both numbers inside
            // onBindView.
            viewHolder.setRankNum(mRankNum, innerNum);
            viewHolder.bindView(fictionItem);
        }
    }


    /**
     * Binds a single book: its cover, title, popularity text, rank number and, for the top three,
     * a rank image.
     */
    public static class RankingItemViewHolder extends BaseImageViewHolder<FictionItem> {
        private TextView mTitleView;
        private TextView mHotView;
        private TextView mRankNumView;
        private ImageView mImageView;
        private ImageView mRankImageView;
        private int mRankNum;
        private int mInnerNum;
        /**
         * When true, the rank is the row index plus one and a top-rank drawable goes after the
         * popularity text. When false, the two-per-row formula applies and the popularity text is
         * styled by rank.
         */
        private boolean mIsOneItem;

        public void setRankNum(int num, int innerNum) {
            mRankNum = num;
            mInnerNum = innerNum;
        }

        public void setRankNum(int num) {
            mRankNum = num;
        }

        public void setIsOneItem(boolean isOneItem) {
            mIsOneItem = isOneItem;
        }

        public RankingItemViewHolder(View itemView) {
            super(itemView);
            runAfterViewInflated(new Runnable() {
                @Override
                public void run() {
                    mImageView = itemView.findViewById(R.id.store__feed_book_common_cover);
                    mTitleView = (TextView) itemView.findViewById(R.id.store__feed_book_common_title);
                    mHotView = itemView.findViewById(R.id.store__feed_book_common_hot);
                    mRankNumView = itemView.findViewById(R.id.store__feed_rank_num);
                    mRankImageView = itemView.findViewById(R.id.store__feed_rank);
                }
            });
        }

        @Override
        public void onBindView(FictionItem data) {
            super.onBindView(data);
            // A null item returns without touching any view, so the slot keeps whatever it showed
            // before.
            if (data != null) {
                bindImageView(data.coverUrl, mImageView);
                mTitleView.setText(data.title);
                mHotView.setText(itemView.getContext().getString(R.string.store__fiction_rank_popular_format, data.hot));
                // Rows hold two books each, so the 1-based rank is derived from the row and the position inside it
                final int rank = mIsOneItem ? mRankNum + 1 : (mRankNum * 2 + 1) + mInnerNum;
                // Example: row 2, second slot gives (2*2+1)+1 = 6. In single-item mode, row 2
                // gives 3.
                mRankNumView.setText("" + rank);
                if (mIsOneItem) {
                    mHotView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.store__feed_rank_top, 0);
                    mHotView.setCompoundDrawablePadding(mContext.getResources().getDimensionPixelSize(R.dimen.view_dimen_16));
                } else {
                    // Only ranks 1 to 3 get the highlight color and the leading hot drawable.
                    // Other ranks reset both, since a reused view would otherwise keep the old
                    // styling.
                    if (rank <= 3) {
                        mHotView.setTextColor(mContext.getResources().getColor(R.color.color_FF5666));
                        mHotView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.store__feed_rank_hot, 0, 0, 0);
                    } else {
                        mHotView.setTextColor(mContext.getResources().getColor(R.color.color_999999));
                        mHotView.setCompoundDrawables(null, null, null, null);
                    }
                }
                // Ranks 1 to 3 each show their own image. Any other rank hides the image with GONE
                // so a reused view does not keep an old badge.
                switch (rank) {
                    case 1:
                        mRankImageView.setVisibility(View.VISIBLE);
                        mRankImageView.setImageResource(R.drawable.store__feed_rank1);
                        break;
                    case 2:
                        mRankImageView.setVisibility(View.VISIBLE);
                        mRankImageView.setImageResource(R.drawable.store__feed_rank2);
                        break;
                    case 3:
                        mRankImageView.setVisibility(View.VISIBLE);
                        mRankImageView.setImageResource(R.drawable.store__feed_rank3);
                        break;
                    default:
                        mRankImageView.setVisibility(View.GONE);
                        break;

                }
            }
        }

        @Override
        protected boolean enableClick() {
            return true;
        }
    }
}
