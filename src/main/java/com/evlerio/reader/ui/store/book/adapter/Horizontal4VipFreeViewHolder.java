/*
 * Shows a row of four VIP-free book cards from a Horizontal4VipFreeBookItem. As in the putaway
 * row, it finds the four slot views after inflation, binds slot n to item.getItem(n) and hides
 * slots with no book. Here each card is a BookCoverMultTitleCardActionViewHolder. Each card gets
 * the title, the price with a 元 suffix and the store__feed_book_vip_free string, with
 * strike-through set on the card's subtitle paint. Recycling is forwarded to all four cards.
 */
package com.evlerio.reader.ui.store.book.adapter;

import android.graphics.Paint;
import android.text.SpannableString;
import android.view.View;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.adapter.BaseViewHolder;
import com.evlerio.reader.ui.store.book.data.BookInfoItem;
import com.evlerio.reader.ui.store.book.data.Horizontal4VipFreeBookItem;
import com.evlerio.store.R;

public class Horizontal4VipFreeViewHolder extends BaseViewHolder<Horizontal4VipFreeBookItem> {
    private View mItemView1;
    private View mItemView2;
    private View mItemView3;
    private View mItemView4;
    private BookCoverMultTitleCardActionViewHolder mBookCard1;
    private BookCoverMultTitleCardActionViewHolder mBookCard2;
    private BookCoverMultTitleCardActionViewHolder mBookCard3;
    private BookCoverMultTitleCardActionViewHolder mBookCard4;

    public Horizontal4VipFreeViewHolder(@NonNull View itemView) {
        super(itemView);
        // The card fields stay null until this callback runs, and both onBindView and
        // onViewRecycled dereference them.
        runAfterViewInflated(new Runnable() {
            @Override
            public void run() {
                mItemView1 = itemView.findViewById(R.id.store__feed_book_vip_free_item1);
                mItemView2 = itemView.findViewById(R.id.store__feed_book_vip_free_item2);
                mItemView3 = itemView.findViewById(R.id.store__feed_book_vip_free_item3);
                mItemView4 = itemView.findViewById(R.id.store__feed_book_vip_free_item4);
                mBookCard1 = new BookCoverMultTitleCardActionViewHolder(mItemView1);
                mBookCard2 = new BookCoverMultTitleCardActionViewHolder(mItemView2);
                mBookCard3 = new BookCoverMultTitleCardActionViewHolder(mItemView3);
                mBookCard4 = new BookCoverMultTitleCardActionViewHolder(mItemView4);
            }
        });
    }

    @Override
    public void onBindView(Horizontal4VipFreeBookItem item) {
        super.onBindView(item);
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
     * The parameter is declared as BookCoverMultTitleCardViewHolder, and the action card holders
     * from onBindView are passed in as that type.
     */
    private void bindItem(View contentView, BookCoverMultTitleCardViewHolder holder, BookInfoItem info) {
        if (null == info) {
            contentView.setVisibility(View.INVISIBLE);
        } else {
            contentView.setVisibility(View.VISIBLE);
            // setFlags replaces the paint's whole flag set, so after this call only strike-through
            // and anti-aliasing are set on that paint. It runs on every visible bind.
            holder.mSubtitleTv.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            // price is a double, so concatenation gives 12.5 → "12.5元" and 30.0 → "30.0元". The
            // last argument is passed as null.
            holder.bindView(info, info.getTitle(), info.getPrice() + "元",
                    SpannableString.valueOf(mContext.getResources().getString(R.string.store__feed_book_vip_free)),
                    null);
        }
    }
}
