/*
 * Shows a row of four cover-and-title book cards filled from a Horizontal4PutawayBookItem. The
 * constructor waits until the layout is inflated, then finds the four slot views and wraps each
 * one in a BookCoverTitleCardViewHolder. onBindView pairs slot n with item.getItem(n) for n from 0
 * to 3, and onViewRecycled passes recycling on to all four cards. A slot with no book is hidden
 * but keeps its place.
 */
package com.evlerio.reader.ui.store.book.adapter;

import android.view.View;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.adapter.BaseViewHolder;
import com.evlerio.reader.ui.store.book.data.BookInfoItem;
import com.evlerio.reader.ui.store.book.data.Horizontal4PutawayBookItem;
import com.evlerio.store.R;

public class Horizontal4PutawayViewHolder extends BaseViewHolder<Horizontal4PutawayBookItem> {
    private View mItemView1;
    private View mItemView2;
    private View mItemView3;
    private View mItemView4;
    private BookCoverTitleCardViewHolder mBookCard1;
    private BookCoverTitleCardViewHolder mBookCard2;
    private BookCoverTitleCardViewHolder mBookCard3;
    private BookCoverTitleCardViewHolder mBookCard4;

    public Horizontal4PutawayViewHolder(@NonNull View itemView) {
        super(itemView);
        // The lookups run in this callback, so all eight fields stay null until the inflated
        // content exists. onBindView and onViewRecycled both use them, so they rely on this
        // callback having run first.
        runAfterViewInflated(new Runnable() {
            @Override
            public void run() {
                mItemView1 = itemView.findViewById(R.id.store__feed_book_putaway_item1);
                mItemView2 = itemView.findViewById(R.id.store__feed_book_putaway_item2);
                mItemView3 = itemView.findViewById(R.id.store__feed_book_putaway_item3);
                mItemView4 = itemView.findViewById(R.id.store__feed_book_putaway_item4);
                mBookCard1 = new BookCoverTitleCardViewHolder(mItemView1);
                mBookCard2 = new BookCoverTitleCardViewHolder(mItemView2);
                mBookCard3 = new BookCoverTitleCardViewHolder(mItemView3);
                mBookCard4 = new BookCoverTitleCardViewHolder(mItemView4);
            }
        });
    }

    @Override
    public void onBindView(Horizontal4PutawayBookItem item) {
        super.onBindView(item);
        // Slot index matches the getItem index, so only the item's first four books are ever
        // shown.
        bindItem(mItemView1, mBookCard1, item.getItem(0));
        bindItem(mItemView2, mBookCard2, item.getItem(1));
        bindItem(mItemView3, mBookCard3, item.getItem(2));
        bindItem(mItemView4, mBookCard4, item.getItem(3));
    }

    @Override
    protected void onViewRecycled() {
        super.onViewRecycled();
        mBookCard1.notifyViewRecycled();
        mBookCard2.notifyViewRecycled();
        mBookCard3.notifyViewRecycled();
        mBookCard4.notifyViewRecycled();
    }

    /**
     * A null info makes the slot INVISIBLE rather than GONE, so it still takes its space and the
     * other cards keep their positions. A non-null info sets VISIBLE again, because a reused
     * holder may have hidden that slot on an earlier bind.
     */
    private void bindItem(View contentView, BookCoverTitleCardViewHolder holder, BookInfoItem info) {
        if (null == info) {
            contentView.setVisibility(View.INVISIBLE);
        } else {
            contentView.setVisibility(View.VISIBLE);
            holder.bindView(info, info.getTitle());
        }
    }
}
