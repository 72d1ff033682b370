/*
 * Adds a title line to the cover card. bindView stores the item at once and defers binding until
 * the layout is inflated, dropping stale or recycled binds. onBindView binds the cover and tag
 * first through the parent, then the title.
 */
package com.evlerio.reader.ui.store.book.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.evlerio.reader.ui.store.book.data.BookInfoItem;
import com.evlerio.store.R;

public class BookCoverTitleCardViewHolder extends BookCoverCardViewHolder {
    public TextView mTitleTv;

    BookCoverTitleCardViewHolder(View bookCardView) {
        super(bookCardView);
        runAfterViewInflated(new Runnable() {
            @Override
            public void run() {
                mTitleTv = bookCardView.findViewById(R.id.store__feed_book_common_title);
            }
        });
    }

    public final void bindView(final BookInfoItem bookItem, final String title) {
        mData = bookItem;
        mRecycled = false;
        runAfterViewInflated(new Runnable() {
            @Override
            public void run() {
                if (mData != bookItem || mRecycled) {
                    return;
                }
                onBindView(bookItem, title);
            }
        });
    }

    protected void onBindView(BookInfoItem item, String title) {
        super.onBindView(item);
        // Unlike the optional views in subclasses, the title view is used without a null check, so
        // any layout bound here must contain it.
        mTitleTv.setText(TextUtils.isEmpty(title)? "":title);
    }

    @Override
    protected boolean enableClick() {
        return true;
    }
}
