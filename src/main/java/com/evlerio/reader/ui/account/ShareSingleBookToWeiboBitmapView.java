/*
 * Lays out one shared book as an offscreen card that is later drawn into a Weibo image. The
 * constructor inflates the single-book layout into itself, binds its child views and fills them
 * from the given book. The sharing dialog then sets the reason text through getReasonView. It
 * keeps redrawing the card while isNeedReDraw reports that the online cover still needs another
 * draw.
 */
package com.evlerio.reader.ui.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.evlerio.reader.domain.store.DkShareBook;
import com.evlerio.reader.ui.general.BookCoverView;
import com.evlerio.readercore.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ShareSingleBookToWeiboBitmapView extends ShareBookToWeiboBitmapView {
    private final BookCoverView mCoverView;
    private final TextView mTitleView;
    private final TextView mIntroView;
    private final TextView mAuthorView;
    private final TextView mShareReasonView;
    private final TextView mPublicTimeView;
    private final TextView mSummaryView;
    private final DkShareBook mShareBook;

    public ShareSingleBookToWeiboBitmapView(Context context, DkShareBook shareBook) {
        super(context);
        mShareBook = shareBook;
        LayoutInflater.from(context).inflate(R.layout.share__share_book_to_weibo_bitmap_view__single, this, true);

        mCoverView = (BookCoverView)findViewById(R.id.share__share_book_to_weibo_bitmap_view__book_cover);
        mTitleView = (TextView)findViewById(R.id.share__share_book_to_weibo_bitmap_view__book_name);
        mIntroView = (TextView)findViewById(R.id.share__share_book_to_weibo_bitmap_view__book_intro);
        mAuthorView = (TextView)findViewById(R.id.share__share_book_to_weibo_bitmap_view__book_author);
        mShareReasonView = (TextView)findViewById(R.id.share__share_book_to_weibo_bitmap_view__share_reason);
        mPublicTimeView = (TextView)findViewById(R.id.share__share_book_to_weibo_bitmap_view__share_time);
        mSummaryView = (TextView)findViewById(R.id.share__share_book_to_weibo_bitmap_view__summary);

        // initData must run after every view field is bound, because it writes straight into them.
        initData();
    }

    private void initData() {
        mCoverView.setCoverFrameStyle();
        mCoverView.setOnlineCoverUri(mShareBook.getCoverUri());
        mTitleView.setText(String.format(getResources().getString(R.string.general__shared__book_title_marks), mShareBook.getTitle()));
        mIntroView.setText(mShareBook.getIntro());
        mAuthorView.setText(mShareBook.getAuthor());
        mSummaryView.setText(mShareBook.getSummary());
        // The time line shows the date the card is built, not a date taken from the book, as
        // year.month.day with zero-padded month and day.
        DateFormat format = new SimpleDateFormat("yyyy.MM.dd");
        mPublicTimeView.setText(format.format(new Date()));
    }


    @Override
    public final boolean isNeedReDraw() {
        // Delegates to the cover, which loads from an online URI. The dialog's draw loop keeps
        // repeating while this is true, up to its time limit.
        return mCoverView.needsRedraw();
    }

    @Override
    public TextView getReasonView() {
        return mShareReasonView;
    }
}
