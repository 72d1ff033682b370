/*
 * Extends the cover card with title, summary, author and detail text for a horizontal fiction row,
 * looking up these extra views after inflation just as the parent does. Title and summary are set
 * directly. Author and detail are set only when the layout contains them.
 */
package com.evlerio.reader.ui.store.fiction.adapter;

import android.view.View;
import android.widget.TextView;

import com.evlerio.reader.ui.store.data.BookItem;
import com.evlerio.store.R;

/**
 * 通用的书籍item，封面，书名，作者，简介，细节信息
 */
public class BookItemHorizontalViewHolder extends BookCoverCardViewHolder {

    //书名
    TextView mTitle;
    //作者
    TextView mAuthor;
    //简介
    TextView mSummary;
    //细节信息
    TextView mDetail;

    public BookItemHorizontalViewHolder(final View bookCardView) {
        super(bookCardView);

        runAfterViewInflated(new Runnable() {
            @Override
            public void run() {
                mTitle =bookCardView.findViewById(R.id.store__feed_book_common_title);
                mSummary = bookCardView.findViewById(R.id.store__feed_book_common_summary);
                mDetail = bookCardView.findViewById(R.id.store__feed_book_common_detail);
                mAuthor = bookCardView.findViewById(R.id.store__feed_book_common_author);

            }
        });
    }

    @Override
    public void onBindView(BookItem data) {
        super.onBindView(data);
        // These calls need non-null data and need both views to be present in the layout.
        mTitle.setText(data.title);
        mSummary.setText(data.summary);

        if (mAuthor != null) {
            mAuthor.setText(data.getAuthors());
        }

        if (mDetail != null) {
            // The detail line is built with false as its flag, and its text color comes from the
            // item.
            mDetail.setText(data.getDetailInfo(mContext, false));
            mDetail.setTextColor(data.getDetailColor());
        }
    }

    @Override
    protected boolean enableClick() {
        return true;
    }
}
