package com.evlerio.reader.ui.store.book.adapter;

import android.view.View;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.adapter.BaseImageViewHolder;
import com.evlerio.reader.ui.store.book.data.BookInfoItem;
import com.evlerio.reader.ui.store.book.data.Horizontal2RecommendBookItem;
import com.evlerio.store.R;

/**
 * Shows two recommended books side by side. After inflation, each of the two slot views gets its
 * own BookCoverMultTitleCardViewHolder. onBindView gives item 0 to the first card and item 1 to
 * the second through bindItem. onViewRecycled passes recycling on to both cards after the base
 * class handles it.
 */
public class Horizontal2RecommendViewHolder extends BaseImageViewHolder<Horizontal2RecommendBookItem> {

    protected View mItemView1, mItemView2;
    private BookCoverMultTitleCardViewHolder mCardHolder1, mCardHolder2;

    public Horizontal2RecommendViewHolder(@NonNull View itemView) {
        super(itemView);
        runAfterViewInflated(new Runnable() {
            @Override
            public void run() {
                mItemView1 = itemView.findViewById(R.id.store_feed_book_recommend_item1);
                mItemView2 = itemView.findViewById(R.id.store_feed_book_recommend_item2);
                mCardHolder1 = new BookCoverMultTitleCardViewHolder(mItemView1);
                mCardHolder2 = new BookCoverMultTitleCardViewHolder(mItemView2);
            }
        });
    }

    @Override
    public void onBindView(Horizontal2RecommendBookItem feedItem) {
        super.onBindView(feedItem);
        bindItem(mItemView1, mCardHolder1, feedItem.getItem(0));
        bindItem(mItemView2, mCardHolder2, feedItem.getItem(1));
    }

    @Override
    protected void onViewRecycled() {
        super.onViewRecycled();
        mCardHolder1.notifyViewRecycled();
        mCardHolder2.notifyViewRecycled();
    }

    protected void bindItem(View itemView, BookCoverMultTitleCardViewHolder cardHolder, BookInfoItem bookInfoItem) {
        if (bookInfoItem == null) {
            // A null book hides the slot with INVISIBLE rather than GONE, so the slot keeps its
            // space in the row and the other card does not shift.
            itemView.setVisibility(View.INVISIBLE);
            return;
        }
        itemView.setVisibility(View.VISIBLE);
        // The title and summary fill the first two text slots. The last two slots are passed as
        // null.
        cardHolder.bindView(bookInfoItem, bookInfoItem.getTitle(), bookInfoItem.getSummary(), null, null);
    }
}
