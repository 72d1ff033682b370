/*
 * Shows a feed card for a highly rated comment: the commenter's photo, name, date and text, next
 * to the book's cover, title, author and score. The constructor defers every view lookup to
 * runAfterViewInflated, so the fields stay null until the base class has the content inflated. The
 * only behaviour wired up here is a tap on the book background. That tap passes mBookId to
 * onBookClick, which opens the book detail page and records goto and click tracking events.
 */
package com.evlerio.reader.ui.store.book.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.reader.ui.store.StoreUtils;
import com.evlerio.reader.ui.store.adapter.BaseImageViewHolder;
import com.evlerio.reader.ui.store.book.data.BookHighCommentItem;
import com.evlerio.reader.ui.store.utils.TrackUtils;
import com.evlerio.store.R;

import java.text.SimpleDateFormat;

public class BookHighCommentViewHolder extends BaseImageViewHolder<BookHighCommentItem> {

    /**
     * Month, day, hour and minute pattern. Being static, a single formatter instance is shared by
     * every card of this type.
     */
    private static final SimpleDateFormat df = new SimpleDateFormat("MM月dd日 HH:mm");

    private ImageView mPhotoImg;
    private TextView mNameTv;
    private TextView mDataTv;
    private TextView mContentTv;

    private ImageView mCoverImg;
    private TextView mTitleTv;
    private TextView mAuthorTv;
    private TextView mScoreTv;

    private View mBookBg;

    private String mBookId;

    BookHighCommentViewHolder(View itemView) {
        super(itemView);
        // The lookups and the click listener must sit inside this callback, because the card's
        // child views exist only after inflation.
        runAfterViewInflated(new Runnable() {
            @Override
            public void run() {
                mPhotoImg = itemView.findViewById(R.id.store_feed_book_high_comment_photo);
                mNameTv = itemView.findViewById(R.id.store_feed_book_high_comment_name);
                mDataTv = itemView.findViewById(R.id.store_feed_book_high_comment_date);
                mContentTv = itemView.findViewById(R.id.store_feed_book_high_comment_content);
                mCoverImg = itemView.findViewById(R.id.store_feed_book_high_comment_cover);
                mTitleTv = itemView.findViewById(R.id.store_feed_book_high_comment_title);
                mAuthorTv = itemView.findViewById(R.id.store_feed_book_high_comment_author);
                mScoreTv = itemView.findViewById(R.id.store_feed_book_high_comment_score);

                mBookBg = itemView.findViewById(R.id.store_feed_book_high_comment_bg);
                mBookBg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener reads mBookId at tap time rather than when it is attached,
                        // so it always uses the field's current value.
                        onBookClick(mBookId);
                    }
                });
            }
        });
    }

    @Override
    public void onBindView(BookHighCommentItem feedItem) {
        super.onBindView(feedItem);
    }

    @Override
    protected boolean enableClick() {
        return true;
    }

    protected void onBookClick(String bookId) {
        // A null or empty id stops here, so no navigation and no tracking happen for a card
        // without a book.
        if (TextUtils.isEmpty(bookId)) {
            return;
        }
        String refId = StoreUtils.get().openBookDetail(ManagedContext.of(mContext), String.valueOf(bookId), "");
        // openBookDetail yields a reference id. Only when that id is non-empty are both events
        // sent, with the goto event first and the click event second.
        if (!TextUtils.isEmpty(refId)) {
            TrackUtils.trackGoto(mData, refId);
            TrackUtils.trackClick(mData);
        }
    }
}
