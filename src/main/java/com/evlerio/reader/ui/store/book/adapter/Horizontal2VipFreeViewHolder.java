package com.evlerio.reader.ui.store.book.adapter;

import android.graphics.Paint;
import android.text.SpannableString;
import android.view.View;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.adapter.BaseViewHolder;
import com.evlerio.reader.ui.store.book.data.BookInfoItem;
import com.evlerio.reader.ui.store.book.data.Horizontal2VipFreeBookItem;
import com.evlerio.store.R;

/**
 * Shows two books offered free to VIP members. After inflation, each of the two slots gets its own
 * BookCoverMultTitleCardViewHolder. onBindView sends items 0 and 1 through bindItem, which shows
 * each book's title and struck-through price along with a VIP free label. onViewRecycled passes
 * recycling on to both cards.
 */
public class Horizontal2VipFreeViewHolder extends BaseViewHolder<Horizontal2VipFreeBookItem> {

    private View mItemView1, mItemView2;
    private BookCoverMultTitleCardViewHolder mBookCard1, mBookCard2;

    public Horizontal2VipFreeViewHolder(@NonNull View itemView) {
        super(itemView);
        runAfterViewInflated(new Runnable() {
            @Override
            public void run() {
                mItemView1 = itemView.findViewById(R.id.store__feed_book_vip_free_item1);
                mItemView2 = itemView.findViewById(R.id.store__feed_book_vip_free_item2);
                mBookCard1 = new BookCoverMultTitleCardViewHolder(mItemView1);
                mBookCard2 = new BookCoverMultTitleCardViewHolder(mItemView2);
            }
        });
    }

    @Override
    public void onBindView(Horizontal2VipFreeBookItem feedItem) {
        super.onBindView(feedItem);
        bindItem(mItemView1, mBookCard1, feedItem.getItem(0));
        bindItem(mItemView2, mBookCard2, feedItem.getItem(1));
    }

    @Override
    protected void onViewRecycled() {
        super.onViewRecycled();
        mBookCard1.notifyViewRecycled();
        mBookCard2.notifyViewRecycled();
    }

    private void bindItem(View itemView, BookCoverMultTitleCardViewHolder cardHolder, BookInfoItem bookInfoItem) {
        if(bookInfoItem == null) {
            // A null book leaves its slot INVISIBLE, so the slot keeps its space and the other
            // card stays in place.
            itemView.setVisibility(View.INVISIBLE);
            return;
        }

        itemView.setVisibility(View.VISIBLE);
        // setFlags replaces all the paint flags with strike-through plus anti-alias. This strikes
        // through the price text in the subtitle, and it is reapplied on every bind.
        cardHolder.mSubtitleTv.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        // The price is joined with the currency character, so a price of 25 renders as 25元. The
        // VIP free string resource is passed as the third text, and the last slot is null.
        cardHolder.bindView(bookInfoItem, bookInfoItem.getTitle(), bookInfoItem.getPrice() + "元", SpannableString.valueOf(mContext.getResources().getString(R.string.store__feed_book_vip_free)), null);
    }
}
