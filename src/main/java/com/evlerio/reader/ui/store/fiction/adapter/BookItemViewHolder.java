/*
 * A book card with text fields, used for each slot in horizontal book lists. Its views are looked
 * up directly in the constructor, because the containing row passes a view that is already
 * inflated. Every text field goes through bindHideableTextView, so an empty value hides its view.
 */
package com.evlerio.reader.ui.store.fiction.adapter;

import android.view.View;
import android.widget.TextView;

import com.evlerio.reader.ui.store.data.BookItem;
import com.evlerio.store.R;

/**
 * 通用的书籍item，封面，书名，作者，简介，细节信息
 */
public class BookItemViewHolder extends BookCoverCardViewHolder {
    
    //书名
    TextView mTitle;
    //作者
    TextView mAuthor;
    //简介
    TextView mSummary;
    //细节信息
    TextView mDetail;

    public BookItemViewHolder(final View view) {
        super(view);

        mTitle = view.findViewById(R.id.store__feed_book_common_title);
        mSummary = view.findViewById(R.id.store__feed_book_common_summary);
        mDetail = view.findViewById(R.id.store__feed_book_common_detail);
        mAuthor = view.findViewById(R.id.store__feed_book_common_author);

    }

    @Override
    public void onBindView(BookItem data) {
        super.onBindView(data);
        // For null data the parent has already made the card invisible, so only the text binding
        // is skipped.
        if (data == null){
            return;
        }
        bindHideableTextView(data.title, mTitle);
        bindHideableTextView(data.summary, mSummary);
        // This reads the authors field directly, while the horizontal holder uses getAuthors().
        bindHideableTextView(data.authors, mAuthor);
        bindHideableTextView(data.getDetailInfo(mContext, false), mDetail);

    }

    @Override
    protected boolean enableClick() {
        return true;
    }
}
